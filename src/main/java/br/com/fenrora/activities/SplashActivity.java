/*
 * Splash screen that routes the user at launch. A user who is already logged in skips the
 * animation and goes straight to license entry or the task list. Otherwise, after a 1.5 s delay,
 * four chained fade animations swap the image to the powered drawable and then to the logo, each
 * started from the previous one's onAnimationEnd. 1.5 s after the last fade,
 * navigateToNextActivity picks login, license entry or the main screen. The delayed steps are
 * posted through mHandler so onDestroy can cancel them.
 */
package br.com.fenrora.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.fenrora.models.User;
import br.com.fenrora.preferences.PreferencesManager;
import br.com.fenrora.services.R;
import br.com.fenrora.utils.SessionUtils;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = SplashActivity.class.getName();

    // Posts the splash steps, so they can be dropped when the screen goes away.
    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        final Intent intent;
        final User user = SessionUtils.loadUser(this);

        // Logged-in users whose license feature is enabled but whose license is empty must enter a
        // license first. Otherwise pref_section_selected and the tasklist extra are both set to 1
        // before MainActivity opens.
        if (user != null && SessionUtils.isUserLogged(this)) {
            if (user.isLicenseEnabled() && user.isLicenseEmpty()) {
                intent = new Intent(getBaseContext(), InformLicenseActivity.class);
            } else {
                intent = new Intent(getBaseContext(), MainActivity.class);
                PreferencesManager.putInt(this, "pref_section_selected", 1);
                intent.putExtra("tasklist", 1);
            }
            // finish removes the splash from the back stack, so pressing back on the next screen
            // does not return here.
            startActivity(intent);
            finish();
        } else {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    SplashActivity.this.animateFirstStep();
                }
            }, 1500);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any step still waiting in mHandler, that is, the initial delay or the final wait
        // before navigation.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The full sequence is a 1500 ms wait, fade out 1500 ms, fade in 500 ms, fade out 500 ms, fade
     * in 1500 ms, then a 1500 ms wait, so navigation starts after about 7000 ms. Each setDuration
     * call overrides the duration in the animation resource.
     */
    private void animateFirstStep() {
        final ImageView imageView = (ImageView) findViewById(R.id.imageView);
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        animation.setDuration(1500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                animateSecondStep(imageView);
            }

            public void onAnimationRepeat(Animation a) { }

            public void onAnimationStart(Animation a) { }
        });
        imageView.startAnimation(animation);
    }

    /**
     * Second animation step to set new image
     */
    private void animateSecondStep(ImageView v) {
        // Swaps in the powered drawable, then fades it in over 500 ms.
        v.setImageDrawable(getResources().getDrawable(R.drawable.powered));
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                animateThirdStep(v);
            }

            public void onAnimationRepeat(Animation a) { }

            public void onAnimationStart(Animation a) { }
        });
        v.startAnimation(animation);
    }

    /**
     * Third step
     */
    private void animateThirdStep(ImageView v) {
        // Fades the powered image out over 500 ms before the logo replaces it.
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_out);
        animation.setDuration(500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                animateFourthStep(v);
            }

            public void onAnimationRepeat(Animation a) { }

            public void onAnimationStart(Animation a) { }
        });
        v.startAnimation(animation);
    }

    /**
     * Fourth step
     */
    private void animateFourthStep(ImageView v) {
        // The logo is the last image in the sequence and stays on screen until navigation.
        v.setImageDrawable(getResources().getDrawable(R.drawable.logo_satellitus));
        Animation animation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_in);
        animation.setDuration(1500);
        animation.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation a) {
                // The final wait goes through mHandler, so onDestroy can cancel it.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        SplashActivity.this.navigateToNextActivity();
                    }
                }, 1500);
            }

            public void onAnimationRepeat(Animation a) { }

            public void onAnimationStart(Animation a) { }
        });
        v.startAnimation(animation);
    }

    private void navigateToNextActivity() {
        final Intent intent;
        // Unlike onCreate, this check also requires pref_logout_called to be false, so a user
        // flagged as logged out is sent to login even with a stored session.
        final boolean userLogout = PreferencesManager.getBoolean(getBaseContext(), "pref_logout_called");
        final User user = SessionUtils.loadUser(this);

        if (user != null && SessionUtils.isUserLogged(this) && !userLogout) {
            if (user.isLicenseEnabled() && user.isLicenseEmpty()) {
                intent = new Intent(getBaseContext(), InformLicenseActivity.class);
            } else {
                intent = new Intent(getBaseContext(), MainActivity.class);
                PreferencesManager.putInt(this, "pref_section_selected", 1);
                intent.putExtra("tasklist", 1);
            }
        } else {
            intent = new Intent(this, LoginActivity.class);
        }

        // finish keeps the splash out of the back stack for every target.
        startActivity(intent);
        finish();
    }
}
