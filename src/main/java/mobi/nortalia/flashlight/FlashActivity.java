/*
 * Screen that drives a flashlight through a bound service. On connection it takes the service's
 * FlashController and registers itself to receive the on, off and error callbacks. Button taps,
 * the back key and teardown go through that controller, and its callbacks update the glow, the
 * button image and the click sounds. Each flash-on bumps a use count in shared preferences, which
 * also holds the rated flag and the ads flag. That count decides when the info banner, the rating
 * prompt and the ads flag appear. A second preference flag chooses whether to switch on at launch,
 * and an optional interstitial ad sits behind its own button.
 */
package mobi.nortalia.flashlight;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class FlashActivity extends Activity implements FlashController.Actions {

    /**
     * On every 10th use the info banner appears in onFlashOn and the rating prompt in onFlashOff.
     * The banner also appears on the first use.
     */
    private static final int SHOW_INFO_AND_RATING_FREQUENCY = 10;

    /**
     * Copy of the stored use count, refreshed only by count(). It stays 0 until the first flash-on
     * in this instance, so rate() does nothing before then.
     */
    private int count = 0;

    private LinearLayout info;
    private TextView infoTitle, infoDescription;
    private ViewSwitcher glow;
    private ImageView menu, adBtn, btn;
    private InterstitialAd mInterstitialAd;
    private boolean adBannerEnabled, adBtnEnabled;
    private Helper helper;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private FlashController controller;
    private boolean isBound = false;
    private boolean rated;
    private MediaPlayer soundOn, soundOff;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //check if service class is declared
        if (serviceClass == null) {
            // serviceClass is never assigned in this class, so it must be set before onCreate
            // runs, for example by a subclass field initializer. Otherwise binding would have no
            // target.
            throw new IllegalArgumentException("Please configure FlashActivity!");
        }

        super.onCreate(savedInstanceState);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefsEditor = prefs.edit();

        //start the flash on bind if auto is enabled or it was on before
        boolean auto = prefs.getBoolean("auto", true);
        boolean state = prefs.getBoolean(FlashPreference.KEY_STATE, false);
        // The flash should come on at bind time either when auto-start is enabled (default true)
        // or when the stored state says it was left on.
        final boolean start = (auto || state);

        // On O and later, binding is skipped unless the flash should start, and
        // OnButtonClickListener binds on the first tap instead. Below O the service is always
        // bound, and the start flag only travels as an extra.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (start) {
                myBindService(true);
            }
        } else {
            myBindService(start);
        }

        // Each ad feature is enabled only when its ad-unit string resource is non-empty.
        adBannerEnabled = !getString(R.string.admob_banner).isEmpty();
        adBtnEnabled = !getString(R.string.admob_interstitial).isEmpty();

        setContentView(R.layout.activity_flashlight);
        // The screen stays on while this window is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        helper = new Helper(this);

        glow = findViewById(R.id.glow_switcher);
        info = findViewById(R.id.info);
        infoTitle = findViewById(R.id.infoTitle);
        infoDescription = findViewById(R.id.infoDescription);

        menu = findViewById(R.id.menu);
        menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPopup(menu);
            }
        });

        adBtn = findViewById(R.id.btnAd);
        adBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button hides on every tap, and the ad shows only if it has finished loading.
                // onAdLoaded makes the button visible again once a new ad is ready.
                adBtn.setVisibility(View.GONE);

                if (mInterstitialAd != null) {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
            }
        });

        btn = findViewById(R.id.btn);
        btn.setOnClickListener(new OnButtonClickListener());

        if (adBtnEnabled) {
            initBtnAd();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        //ads
        ads(prefs.getBoolean(FlashPreference.KEY_ADS, false));

        // The players are created only while the sound preference is on. onStop releases both, so
        // each onStart recreates them. Both use the same clip, with the off click played at 60%
        // volume.
        if (prefs.getBoolean("sound", false)) {
            if (soundOn == null) {
                soundOn = MediaPlayer.create(getApplicationContext(), R.raw.click);
                soundOff = MediaPlayer.create(getApplicationContext(), R.raw.click);
                soundOff.setVolume(0.6f, 0.6f);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (soundOn != null) {
            soundOn.release();
            soundOn = null;
        }
        if (soundOff != null) {
            soundOff.release();
            soundOff = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            //settings
            case R.id.action_preference:
                startActivity(new Intent(this, FlashPreference.class));
                return true;

            //rate
            case R.id.action_rate:
                helper.actionRate();
                return true;

            //share
            case R.id.action_share:
                helper.actionShare();
                return true;

            //contact
            case R.id.action_contact:
                helper.actionContact();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //unbind service when activity is destroyed
        myUnbindService();
    }

    private void myBindService(boolean start) {
        // Skips binding only after onServiceConnected has set isBound, not while a bind is still
        // pending.
        if (isBound) return;

        Intent intent = new Intent(this, serviceClass);
        intent.putExtra("foreground", true);
        intent.putExtra("start", start);

        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    private void myUnbindService() {
        if (!isBound) return;

        //force flash off when activity is destroyed
        if (controller.isOn()) {
            // Passes false, so switching off at teardown does not vibrate.
            controller.off(false);
        }

        unbindService(connection);
        // Cleared so a later myBindService call is not skipped.
        isBound = false;
    }

    /**
     * After the ad closes, shows a thanks banner and immediately requests the next ad. When that
     * ad loads, onAdLoaded makes the ad button visible again.
     */
    public class InterstitialAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            showInfo(getString(R.string.thanks), getString(R.string.thanks_ads));
            loadInterstitialAd();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
        }

        @Override
        public void onAdLeftApplication() {

        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdLoaded() {
            adBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The flash is switched off with vibration, but only if the service is connected, because
        // controller is null before the first connection.
        if (isBound) controller.off(true);
    }

    @Override
    public void onFlashOn() {
        if (soundOn != null) {
            soundOn.start();
        }

        // Must run before the check below, because count() reads, increments and stores the count.
        // A stored 0 becomes 1, so the banner shows on the first use. A stored 19 becomes 20, so
        // the banner shows again.
        count();

        glow.setDisplayedChild(1);
        btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.on));

        if (count == 1 || count % SHOW_INFO_AND_RATING_FREQUENCY == 0) {
            showInfo(getString(R.string.info_compatible), Helper.getMarketDeviceName());
        }
    }

    @Override
    public void onFlashOff() {
        if (soundOff != null) {
            soundOff.start();
        }

        // Uses the count left by the last onFlashOn. For example, after the flash-on that raised
        // count to 10, the next flash-off prompts for a rating unless the user has already rated.
        rate();

        glow.setDisplayedChild(0);
        btn.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.off));
    }

    @Override
    public void onFlashError(String errorMessage) {
        //show snackbar
        Snackbar.make(findViewById(android.R.id.content), errorMessage, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Reads the stored count, applies the every-12th and every-50th rules to the value before
     * incrementing, then saves the incremented value. For example, a stored 12 sets the ads flag
     * and stores 13. The ads flag is only put in the editor here and gets written by the final
     * commit.
     */
    private void count() {
        //count and show flash on
        count = prefs.getInt("count", 0);
        rated = prefs.getBoolean("rated", false);

        //add autoads
        if (adBannerEnabled) {
            if (count > 0 && count % 12 == 0) {
                System.err.println("m3x autoads on!");

                //save autoads on
                prefsEditor.putBoolean(FlashPreference.KEY_ADS, true);
            }
        }

        //reset rated flag on every 50 uses
        if (rated) {
            // A stored count of 50, 100 and so on clears the rated flag, so the rating prompt can
            // come back.
            if (count % 50 == 0) {
                prefsEditor.putBoolean("rated", false);
                prefsEditor.commit();
            }
        }

        //update and save count
        count++;
        prefsEditor.putInt("count", count);
        prefsEditor.commit();
    }

    /**
     * Fades the banner in over 1 s. When that ends it starts a fade-out with a 3 s offset, then
     * fades out over 1 s, so the banner takes about 5 s in all. fillAfter keeps each final alpha,
     * leaving the banner hidden at the end.
     */
    private void showInfo(String title, String description) {
        infoTitle.setText(title);
        infoDescription.setText(description);

        final AlphaAnimation animation1 = new AlphaAnimation(0f, 1f);
        animation1.setDuration(1000);
        animation1.setFillAfter(true);

        info.startAnimation(animation1);

        final AlphaAnimation animation2 = new AlphaAnimation(1f, 0f);
        animation2.setDuration(1000);
        animation2.setFillAfter(true);
        animation2.setStartOffset(3000);

        animation1.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                info.startAnimation(animation2);
            }
        });
    }

    private void showPopup(View v) {
        PopupMenu popup = new PopupMenu(getApplicationContext(), v);
        // Popup gravity is set only on M and later, where PopupMenu.setGravity exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            popup.setGravity(Gravity.END);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onOptionsItemSelected(menuItem);
            }
        });

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_main, popup.getMenu());
        popup.show();
    }

    private void rate() {
        //rate
        rated = prefs.getBoolean("rated", false);
        if (!rated) {
            if (count > 0 && count % SHOW_INFO_AND_RATING_FREQUENCY == 0) {
                helper.actionRate();
            }
        }
    }

    /**
     * Stores the rated flag so that rate() stops prompting until count() clears the flag at the
     * next multiple of 50.
     */
    public void rateCallback() {
        rated = true;

        prefsEditor.putBoolean("rated", true);
        prefsEditor.commit();
    }

    private void initBtnAd() {
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.admob_interstitial));
        mInterstitialAd.setAdListener(new InterstitialAdListener());

        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        System.err.println("m3x load inter");
    }

    private void ads(boolean enabled) {
    }

    /**
     * On O and later, the first tap binds with start=true and later taps toggle the flash. Below
     * O, taps do nothing until the service is connected.
     */
    private class OnButtonClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!isBound) {
                    //bind to service with auto on
                    myBindService(true);
                } else {
                    //handle toggle flash
                    controller.switchFlash(back, front, true);
                }
            } else {
                //handle toggle flash
                if (isBound) controller.switchFlash(back, front, true);
            }
        }
    }

    /**
     * Fixed values, so button toggles always use only the back camera.
     */
    private boolean back = true;
    private boolean front = false;

    protected Class serviceClass;
    /**
     * On connection, keeps the service's controller and registers this activity for its callbacks.
     * It then marks the service bound, which enables toggling and unbinding.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            FlashService service = ((FlashService.LocalBinder) binder).getService();
            controller = service.getController();
            service.addActivityCallback(FlashActivity.this);
            isBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is reset, and controller keeps its last reference.
            isBound = false;
        }
    };
}
