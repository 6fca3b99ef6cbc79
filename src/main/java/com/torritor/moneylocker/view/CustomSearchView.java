/*
 * A search bar made of a text field and a button inflated from a layout. Callers read the typed
 * text with getContent and attach a click handler to the button with setSearchBtnOnClickListener.
 */
package com.torritor.moneylocker.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.torritor.moneylocker.R;

public class CustomSearchView extends LinearLayout {

    private EditText searchInput;
    private Button searchButton;

    public CustomSearchView(Context context) {
        this(context, null, 0);
    }

    public CustomSearchView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSearchView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflating with this as the root attaches the layout's views to this LinearLayout, so the
        // findViewById calls below find them.
        View.inflate(context, R.layout.view_custom_search_view, this);
        searchInput = (EditText) findViewById(R.id.content);
        searchButton = (Button) findViewById(R.id.searchBtn);
    }

    public String getContent(){
        return searchInput.getText().toString();
    }

    public void setSearchBtnOnClickListener(OnClickListener listener){
        searchButton.setOnClickListener(listener);
    }

}
