/*
 * Declares a no-argument method and a text-to-text method, both returning CharSequence.
 */
package info.hoang8f.android.segmented.font;

public interface b {

  CharSequence a();

  CharSequence b(CharSequence text);

}
