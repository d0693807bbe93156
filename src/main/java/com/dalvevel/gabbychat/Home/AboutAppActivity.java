package com.dalvevel.gabbychat.Home;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvevel.gabbychat.Firebase.AppState;
import com.dalvevel.gabbychat.Firebase.OnlineUser;
import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.R;

/**
 * Screen that offers a button to rate the app; it also reports presence like other screens.
 */
public class AboutAppActivity extends AppCompatActivity {
    private Button btnReviewApp;
    private dbClassFirebase classFirebase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);
        btnReviewApp = findViewById(R.id.btnReviewApp);
        // Created before onResume, which uses it to write presence.
        classFirebase = new dbClassFirebase();
        btnReviewApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchMarket();
            }
        });
    }

    // Открывает приложение в Google Play для отзыва пользователью
    private void launchMarket() {
        // The market: scheme opens the store app for this package; without a store app
        // startActivity throws ActivityNotFoundException.
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // The exception is swallowed, so the tap does nothing when no store app is installed.
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
        }
    }

    /**
     * Marks the user as away with a server timestamp each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        OnlineUser.setUserOnlinePause(classFirebase);
        AppState.setAppStatePause(classFirebase);
    }

    /**
     * Restores "online" = "true" each time the screen comes back to the front, including after a
     * dialog or another window that only partly covered it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        OnlineUser.setUserOnlineTrue(classFirebase);
        AppState.setAppStateStart(classFirebase);
    }
}
