package cn.dalridex.safewatch.fragment;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

class GoogleElectronicfenceMapFragment$6
implements View.OnClickListener {
    final GoogleElectronicfenceMapFragment fragment;

    GoogleElectronicfenceMapFragment$6(GoogleElectronicfenceMapFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Switches to mode 2 and rebinds the name and spinner to the dialog's views, so saveGeography
     * reads what was typed there.
     */
    @Override
    public void onClick(View view) {
        this.fragment.mode = 2;
        this.fragment.initInputViews();
        this.fragment.nameEditText = (EditText)this.fragment.dialog.findViewById(2131558509);
        this.fragment.spinner = (Spinner)this.fragment.dialog.findViewById(2131558510);
        this.fragment.dialog.dismiss();
    }
}
