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

/**
 * Lists paired devices from a cursor with "blename", "address" and "isconnected" columns. Rows
 * show only the name and the address.
 */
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
	    public void bindView(View paramView, Context paramContext,
				 Cursor paramCursor) {
		String bleName = paramCursor.getString(paramCursor.getColumnIndex("blename"));
		String address = paramCursor.getString(paramCursor.getColumnIndex("address"));
		paramCursor.getInt(paramCursor.getColumnIndex("isconnected"));
		
		TextView bltitle = (TextView) paramView.findViewById(R.id.clienttitle);
		TextView bladdress = (TextView) paramView.findViewById(R.id.addresstxt);
		Button connectState = (Button) paramView.findViewById(R.id.connectedstatus);
		bltitle.setText(bleName);
		bladdress.setText(address);
		// The connection-state button is always hidden in this list, whatever "isconnected" holds.
		connectState.setVisibility(View.GONE);	 
	    }
	 
	    @Override
	    public View newView(Context paramContext, Cursor paramCursor,ViewGroup paramViewGroup)
	    { 
		// Inflated without a parent, so the row's root layout params are not taken from the list.
		return inflater.inflate(R.layout.central_paired_item, null);
	    }
}
