/*
 * Shows a list of installed apps the user can pick from. Installed packages are narrowed to
 * non-system ones, minus any name containing "com.voice.speak.messages" and those matched by
 * checknormalapp. Each remaining package becomes a RowData with the app label as title and the
 * package name as subtitle. A row starts selected when "newpref" holds any value under its package
 * name, the same lookup SMS uses to decide whether the default SMS app is enabled, and MyAdapter
 * renders the rows.
 */
package com.alvofen.notify.free;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class customappdue extends Activity {

    public static final String[] titles = new String[]{"GOOGLE", "FACEBBOK", "TWITTER"};

    public static final String[] subtitle = new String[]{"google is large company",
            "Facebook is a socialsite networking",
            "Twitter is indian company"};

    public static final Integer[] images = {R.drawable.ilettn, R.drawable.ilettn, R.drawable.ilettn};
    ListView listview;

    String[] ListViewItems = new String[]{};
    ListView list;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainrow);
        ArrayList<RowData> rowData= new ArrayList<RowData>();


        // Flags 0 request only basic PackageInfo, which is enough for applicationInfo, the label
        // and the package name.
        List<PackageInfo> packs = getApplicationContext().getPackageManager().getInstalledPackages(0);

        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);

            if (this.isNonSystemPackage(p)) {

                final String appName = p.applicationInfo.loadLabel(getPackageManager()).toString();
                final String pakname= p.applicationInfo.packageName.toString();

                if (pakname !=null ){
                    // A substring test, so any package whose name contains this text is skipped,
                    // not only an exact match.
                    if (pakname.contains("com.voice.speak.messages")){

                    }else {
                        if (!checknormalapp(pakname)) {

                            RowData data= new RowData();
                            data.setSubtitle(pakname);
                            data.setTitle(appName);
                            // Only presence matters: any stored string, even "off", marks the row
                            // selected, and only a missing entry leaves it unselected.
                            final String datastored = loadPreferencesData(pakname);
                            if (datastored!=null) {
                                data.setSelected(true);
                            }else {
                                data.setSelected(false);
                            }
                            rowData.add(data);
                        }

                    }

                }
            }
        }

        list = (ListView) findViewById(R.id.list);
        MyAdapter adapter = new MyAdapter(this,rowData);
        list.setAdapter(adapter);

        ListView lv = (ListView) findViewById(R.id.list);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                TextView text = (TextView)view;
                text.getText().toString();
            }
        });
    }




    private ArrayAdapter < String > adapter;

    SparseBooleanArray sparseBooleanArray ;

    private List<String> mylist;


    public String getAppName(String pName){
        ApplicationInfo app = null;
        try {
            app = getPackageManager().getApplicationInfo(pName, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
        }
        String applicationName = "" + (String) getPackageManager().getApplicationLabel(app);
        return applicationName;
    }


    /**
     * Returns null when the package has no entry in "newpref".
     */
    private String loadPreferencesData(String KEY) {
        SharedPreferences sp = getSharedPreferences("newpref", Context.MODE_PRIVATE);
        String data = sp.getString(KEY, null);
        return data;
    }

    private String loadPreferencescheck(String KEY) {
        SharedPreferences sp = getSharedPreferences("newpref", Context.MODE_PRIVATE);
        String data = sp.getString(KEY, null);
        return data;
    }

    // true for packages that are not flagged as system apps
    private boolean isNonSystemPackage(PackageInfo pkgInfo) {
        // Masks FLAG_SYSTEM: with the bit set the AND is non-zero, the method returns false and
        // the app is left out of the list.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0;
    }

    /**
     * Returns true, hiding the app from the list, when the name contains one of four substrings or
     * equals one of five exact package names. The substring tests are broad: "org.sample.mailbox"
     * contains "mail" and is hidden.
     */
    public boolean checknormalapp(String actualpackage){
        if ((actualpackage.contains("telegram")) ||(actualpackage.contains("hangouts")) ||(actualpackage.equals("com.whatsapp")) ||(actualpackage.equals("com.google.android.talk")) ||(actualpackage.equals("com.google.android.gm")) ||(actualpackage.contains("mail"))||(actualpackage.equals("com.twitter.android"))||(actualpackage.equals("com.viber.voip"))||(actualpackage.contains("facebook"))  ){
            return true;
        } else {
            return false;
        }
    }
}
