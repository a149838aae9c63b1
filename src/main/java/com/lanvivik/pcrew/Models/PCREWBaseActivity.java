/*
 * Base activity that gives subclasses the shared PCREWApp instance, a progress dialog slot and a
 * toolbar helper. setupToolbar installs the toolbar as the action bar, hides the default title,
 * shows an up arrow, and routes the title into a custom TextView inside the toolbar.
 */
package com.lanvivik.pcrew.Models;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ontbee.legacyforks.cn.pedant.SweetAlert.SweetAlertDialog;

public class PCREWBaseActivity extends AppCompatActivity {
    protected PCREWApp pcrew = PCREWApp.getInstance();

    protected SweetAlertDialog progress;

    protected Toolbar toolbar;
    TextView titleBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }


    //SETUP THE TOOLBAR
    protected void setupToolbar(String title, @IdRes int toolbarId, @IdRes int titleView) {
        // Needs the content view set first, since the toolbar is looked up by id in it.
        toolbar = findViewById(toolbarId);

        setSupportActionBar(toolbar);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        titleBar = toolbar.findViewById(titleView);

        setToolbarTitle(title);
    }


    /**
     * Does nothing until setupToolbar has found a title view.
     */
    protected void setToolbarTitle(String title) {
        if (titleBar != null)
            titleBar.setText(title);
    }

    protected TextView getToolbarTitleView() {
        return titleBar;
    }


}
