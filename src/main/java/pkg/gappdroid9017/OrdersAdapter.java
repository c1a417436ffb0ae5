/*
 * Turns Order objects into list rows. Each row shows an HTML-formatted status, message, optional
 * address, update time and name, plus a call button when the order has a usable mobile number.
 * Rows are reused through convertView, so the call button's visibility is reset on every bind.
 */
package pkg.gappdroid9017;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class OrdersAdapter extends ArrayAdapter<Order> {
    String response;
    Context cntxt;
    int resource;

    public OrdersAdapter(Context context, int resource, List<Order> items) {
        super(context, resource, items);
        this.resource = resource;
        cntxt = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout ordersView;
        Order ordr = getItem(position);

        // A new row is a LinearLayout with the item layout inflated into it; a reused row is cast
        // back, which assumes convertView came from this adapter.
        if (convertView == null) {
            ordersView = new LinearLayout(getContext());
			String inflater = Context.LAYOUT_INFLATER_SERVICE;
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(inflater);
            vi.inflate(resource, ordersView, true);
        } else {
            ordersView = (LinearLayout) convertView;
        }

        TextView lblOrder = (TextView)ordersView.findViewById(R.id.lblOrder);
        Button btnCall = (Button)ordersView.findViewById(R.id.btnCall);

        String displayText = "Status: " + ordr.status;
        displayText += "<br />";
        displayText += ordr.message;
        String mob = "";
        String userDets = "";

        // Null, blank and the literal text "null" in any case all count as no number.
        if (ordr.mobile != null && ordr.mobile.trim().length() > 0 && (! ordr.mobile.trim().toLowerCase().equals("null"))) {
            mob = ordr.mobile;
        }
        if (ordr.address != null && ordr.address.trim().length() > 0 && (! ordr.address.trim().toLowerCase().equals("null"))) {
            userDets += "Address: " + ordr.address + " ";
        }
        if (userDets.length() > 0) {
            displayText += "<br /><small><i>" + userDets + "</i></small>";
        }
        displayText += "<br />";
        // A date the formatter cannot handle silently drops the time part, leaving only the name
        // on the last line.
        try {
            displayText += "<small><i>" + Utility.formatToYesterdayOrToday(ordr.updateDate) + " - </i></small>";
        } catch (Exception e) {}
        displayText += "<small><i>" + ordr.dispName + "</i></small>";
        // Special characters are unescaped first, then Html.fromHtml renders the br, small and i
        // tags as styled text.
        lblOrder.setText(Html.fromHtml(Utility.unescapeSpecialChars(displayText)));

        // Hidden first so a recycled row that belonged to an order with a number does not keep
        // showing it.
        btnCall.setVisibility(View.GONE);
        if (mob.length() > 0) {
            btnCall.setText(mob);
            btnCall.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Reads the number from the tapped button's label, so each row dials what it
                    // displays.
                    String num = ((Button)v).getText().toString();
                    num = "tel:" + num;
                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse(num));
                    cntxt.startActivity(callIntent);
                }
            });

            btnCall.setVisibility(View.VISIBLE);
        }

        return ordersView;
    }

    /**
     * Shows a modal dialog that can only be dismissed with its Ok button, since it is not
     * cancelable.
     */
    public void showAlert(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(msg).setCancelable(false).setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
}
