/*
 * Binds rows from a paired-client cursor to simple list items that show the name and address, with
 * the connection-status button hidden.
 */
package com.fennonex.immobilizer.pairing;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennonex.immobilizer.R;

public class PairedDeviceAdapter extends CursorAdapter {  
	private Context context = null;
	private Cursor cursor = null;
	LayoutInflater inflater = null;
	
	public PairedDeviceAdapter(Context context, Cursor c) {  
        super(context,c);  
        this.context = context;
        cursor = c;  
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	    
	    @Override
	    public void bindView(View view, Context context,
				 Cursor cursor) {
		// Expects the cursor to have "blename" and "address" columns.
		String bleName = cursor.getString(cursor.getColumnIndex("blename"));
		String address = cursor.getString(cursor.getColumnIndex("address"));
		cursor.getInt(cursor.getColumnIndex("isconnected"));
		
		TextView bltitle = (TextView) view.findViewById(R.id.clienttitle);
		TextView bladdress = (TextView) view.findViewById(R.id.addresstxt);
		Button connectState = (Button) view.findViewById(R.id.connectedstatus);
		bltitle.setText(bleName);
		bladdress.setText(address);
		// The status button in the layout is always hidden for this list.
		connectState.setVisibility(View.GONE);	 
	    }
	 
	    @Override
	    public View newView(Context context, Cursor cursor,ViewGroup parent)
	    { 
		// Inflated without a parent, so the list view attaches the item itself.
		return inflater.inflate(R.layout.central_paired_item, null);
	    }
}
