package com.dalvevel.gabbychat.Login;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Utils.ViewPagerAdapter;

/**
 * Launcher and the screen shown after log out: a pager with sign-in (page 0), sign-up (page 1)
 * and the conditions of use (page 2). The pages move each other through setViewPager.
 */
public class LoginAndRegisterActivity extends AppCompatActivity {

    private ViewPager viewPagerLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_and_register);

        viewPagerLogin = findViewById(R.id.viewPagerLogin);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFrag(new SignInFragment(), getString(R.string.launcher_page_sign_in));
        adapter.addFrag(new SignUpFragment(), getString(R.string.launcher_page_sign_up));
        adapter.addFrag(new ConditionsFragment(), getString(R.string.launcher_page_conditions));
        viewPagerLogin.setAdapter(adapter);
    }

    public void setViewPager(int page) {
        viewPagerLogin.setCurrentItem(page);
    }
}
