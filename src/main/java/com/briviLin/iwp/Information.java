/*
 * Hosts the main screen. onCreate sets the layout and registers the activity as the navigation
 * view's item listener. It then hands a new AnimeWallpaperFragment, the present_fragment container
 * id and the fragment's simple class name to e().a().b(...).a(). Drawer selections open outside
 * pages, the tutorial URI, Settings or the acknowledgments screen, and log analytics events for
 * some of them. Resume and pause log app_open and app_close, and activity results are passed on to
 * the fragment.
 */
package com.briviLin.iwp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.b.m;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.a.f_2;
import android.view.Gravity;
import android.view.MenuItem;

import com.briviLin.analytics.AnalyticsBundles;
import com.briviLin.iwp.anime.AnimeWallpaperFragment;

import org.taiwan_ovoy.iwp.R;

public class Information extends f_2
        implements NavigationView.OnNavigationItemSelectedListener {

    private com.google.firebase.analytics.FirebaseAnalytics analytics;
    public DrawerLayout drawerLayout;
    private com.google.firebase.c.a_2 remoteConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Both are read later in onNavigationItemSelected, so they are set in onCreate before any
        // selection can arrive.
        analytics = com.google.firebase.analytics.FirebaseAnalytics.getInstance(this);
        remoteConfig = com.google.firebase.c.a_2.a();
        setupNavigationDrawer(savedInstanceState);

        animeFragment = new AnimeWallpaperFragment();
        e().a()
                .b(R.id.present_fragment, animeFragment, AnimeWallpaperFragment.class.getSimpleName())
                .a();

    }

    /**
     * Held so onActivityResult can pass results on; it is null until onCreate assigns it.
     */
    private m animeFragment;
    private void setupNavigationDrawer(Bundle savedInstanceState) {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.c(0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from another screen logs app_open again, paired
        // with app_close from onPause.
        analytics.logEvent("app_open",AnalyticsBundles.contentTypeBundle("Main View"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        analytics.logEvent("app_close",null);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Only the settings case clears this; every other item, including unmatched ids, ends with
        // drawerLayout.f(Gravity.START).
        boolean close = true;
        int id = item.getItemId();

        item.setCheckable(false);
        switch (id){

            case R.id.nav_fans_page: {
                try {
                    // When no app handles the page URI, startActivity throws and the catch opens
                    // the web address instead; the select_content event is logged either way.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplewallpaperpage")));
                }
                analytics.logEvent("select_content", AnalyticsBundles.contentItemBundle("button","fans page"));
                break;
            }


            case R.id.nav_blog: {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://wallpaper-blog.example/")));
                analytics.logEvent("select_content", AnalyticsBundles.contentItemBundle("button","blog"));
                break;
            }


            case R.id.nav_tutorial: {
                // The URI string comes from remoteConfig.a with the tutorial_uri key; no web
                // fallback is tried here.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(remoteConfig.a("tutorial_uri"))));
                analytics.logEvent("tutorial_begin",null);
                break;
            }


            case R.id.nav_settings: {
                startActivity(new Intent(this, Settings.class));
                close = false;
                break;
            }


            case R.id.nav_acknowledgments: {
                // Resolved only by its action string; no analytics event is logged for this item.
                startActivity(new Intent("android.intent.action.AcknowledgeActivity"));
            }

                break;
        }

        if(close){
            drawerLayout.f(Gravity.START);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (animeFragment != null) {
            animeFragment.a(requestCode, resultCode, data);
        }

    }
}
