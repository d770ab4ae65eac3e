/*
 * Adapts a list of X509Certificate objects for an AdapterView, showing each certificate's toString
 * text in one row of a fixed layout. The position serves as the item id, and rows are reused when
 * the list passes a recycled view.
 */
package com.lorvinex.server;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.lorvinex.smartexp.R;

import java.security.cert.X509Certificate;
import java.util.List;

public class CertAdapter extends BaseAdapter {
    /**
     * The caller's list reference is kept, so later changes to it appear on the next getView.
     */
    private List<X509Certificate> certs;

    CertAdapter(List<X509Certificate> certs) {
        this.certs = certs;
    }

    @Override
    public int getCount() {
        return certs.size();
    }

    @Override
    public Object getItem(int i) {
        return certs.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        View view;

        // A new row is inflated only when there is no recycled view.
        if (convertView == null) {
            LayoutInflater li = LayoutInflater.from(parent.getContext());
            view = li.inflate(R.layout.server_cert_list_item, parent, false);
        } else {
            view = convertView;
        }

        X509Certificate certData = certs.get(i);

        TextView item = view.findViewById(R.id.server_cert_list_item);
        // Style is set on every call so a recycled row always gets it.
        TextViewCompat.setTextAppearance(item, R.style.TextAppearance_AppTheme_Body4_Red);
        item.setText(certData.toString());

        return view;
    }
}
