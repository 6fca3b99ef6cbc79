/*
 * Three-step province, city and district picker that returns its picks as result extras. The data
 * is cities.json, a JSON object that maps each province to an object that maps each city to an
 * array of district names. One adapter is refilled at every step, and level records which list is
 * showing. onItemClick moves down a level and onKeyDown with Back moves up one. A tap at district
 * level returns RESULT_OK with "province", "city" and "district" and finishes.
 */
package com.torritor.moneylocker.activity.account.aptitude;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.torritor.moneylocker.R;
import com.torritor.moneylocker.base.BaseActivity;
import com.torritor.moneylocker.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChoiceAreaActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * Whole parsed file, kept so the province list can be rebuilt when Back is pressed at city
     * level.
     */
    private JSONObject cities;
    private String province;
    /**
     * Object for the chosen province. It is reused to rebuild the city list when Back is pressed
     * at district level.
     */
    private JSONObject cityData;
    private String city;
    private JSONArray districts;
    private String district;
    // 1：省级；2：市级；3：区县级
    private int level = 1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choice_area_layout);
        setTitleText("地区选择");
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        try {
            String c = "";
            // A copy in the app's files directory takes priority over the bundled asset.
            File locationCity = new File(getFilesDir().getPath() + "/cities.json");
            if (locationCity.exists()) {
                c = StringUtil.readStream(new FileInputStream(locationCity));
            } else {
                c = StringUtil.readStream(getAssets().open("cities.json"));
            }
            cities = new JSONObject(c);
            // names() returns null for an empty object. The catch below absorbs that and leaves an
            // empty list.
            JSONArray provinces = cities.names();
            for (int i = 0; i < provinces.length(); i++) {
                adapter.add(provinces.get(i).toString());
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onViewClick(View v) {

    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (level) {
            case 1:
                // Row text is a key of cities because the rows were filled from cities.names(), so
                // the lookup finds that province.
                province = ((TextView) view).getText().toString();
                try {
                    cityData = cities.optJSONObject(province);
                    adapter.clear();
                    JSONArray cityArray = cityData.names();
                    for (int i = 0; i < cityArray.length(); i++) {
                        adapter.add(cityArray.get(i).toString());
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The level moves on after the list is refilled, even when refilling threw.
                level = 2;
                break;
            case 2:
                city = ((TextView) view).getText().toString();
                try {
                    districts = cityData.optJSONArray(city);
                    adapter.clear();
                    for (int i = 0; i < districts.length(); i++) {
                        // optString turns any non-string entry into its string form.
                        adapter.add(districts.optString(i));
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                level = 3;
                break;
            case 3:
                district = ((TextView) view).getText().toString();
                Intent resultIntent = new Intent();
                resultIntent.putExtra("province", province);
                resultIntent.putExtra("city", city);
                resultIntent.putExtra("district", district);
                // All three names go back to the caller, for example "province", "city" and
                // "district" extras read from the three taps.
                setResult(RESULT_OK, resultIntent);
                finish();
                break;
        }
    }

    /**
     * Below province level, Back steps up one level and is consumed. Other keys, and Back at
     * level 1, get default key handling, so back there leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = true;
        // Non-Back keys map to 1 and fall through to default. For example, Back at level 3
        // rebuilds the city list of the same province and returns to level 2.
        switch (keyCode == KeyEvent.KEYCODE_BACK ? level : 1) {
            case 2:
                adapter.clear();
                try {
                    JSONArray provinces = cities.names();
                    for (int i = 0; i < provinces.length(); i++) {
                        adapter.add(provinces.get(i).toString());
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // province and cityData are kept. The next province tap overwrites them.
                level = 1;
                break;
            case 3:
                // city is kept and is replaced by the next city tap.
                district = null;
                adapter.clear();
                try {
                    JSONArray cityArray = cityData.names();
                    for (int i = 0; i < cityArray.length(); i++) {
                        adapter.add(cityArray.get(i).toString());
                    }
                    adapter.notifyDataSetChanged();
                    listView.setSelection(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                level = 2;
                break;
            default:
                res = super.onKeyDown(keyCode, event);
                break;
        }

        return res;
    }
}
