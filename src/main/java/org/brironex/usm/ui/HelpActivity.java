package org.brironex.usm.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.brironex.usm.R;

@EActivity(R.layout.activity_help)
@OptionsMenu(R.menu.help)
public class HelpActivity extends RootActivity {

    @ViewById(R.id.webView)
    WebView browser;

    @OptionsItem
    void itemAbout(){

        // Shown only if the package manager cannot find this package, because the empty catch
        // keeps this fallback.
        String version = "1.0.0";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        String message = String.format("%s, %s",
                app.str(R.string.app_copyright),
                String.format(app.str(R.string.str_version), version));

        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setTitle(app.str(R.string.title_about))
                .setMessage(message)
                .setIcon(R.drawable.info_vector)
                .setCancelable(true);

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    void afterViews() {
        super.afterViews();
        getSupportActionBar().setSubtitle("");
        browser.loadUrl("file:///android_asset/help.html");
    }
}
