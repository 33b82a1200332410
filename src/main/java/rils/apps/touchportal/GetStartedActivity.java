/*
 * Runs a first-run setup wizard that shows one step fragment at a time in a single container and
 * moves between steps as each fragment reports button presses through its listener interface, all
 * four of which this activity implements. Steps go from intro to messages to network scan; from
 * the scan, a found server ends the wizard or a manual IP entry step does. Both ways of ending
 * write the server address, a port and a cleared first-install flag to the default
 * SharedPreferences, add the address to history and return RESULT_OK. Cancelling on the intro
 * returns RESULT_CANCELED instead.
 */
package rils.apps.touchportal;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

public class GetStartedActivity extends AppCompatActivity implements GetStartedIntroFragment.OnFragmentInteractionListener, GetStartedMessagesFragment.OnFragmentInteractionListener, GetStartedIpPortInputFragment.OnFragmentInteractionListener, GetStartedScanFragment.OnFragmentInteractionListener {

    /**
     * Every step is placed under this same tag, and each change is a replace, so the container
     * holds at most one fragment with it at a time.
     */
    private static final String FRAGMENT_TAG = "GetStartedFragmentTag";
    /**
     * The step fragment most recently created here, assigned before each transaction; after a
     * recreation it stays null until the next step change.
     */
    private Fragment currentFragment;

    public GetStartedActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_started);
        // The intro is added rather than replaced because the container starts empty. After a
        // recreation the restored step is kept.
        if (savedInstanceState == null) {
            currentFragment = GetStartedIntroFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.container, currentFragment, FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onCancelOnIntro() {
        // Cancelled result so the caller can tell the wizard was left without a server being
        // saved.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onNextOnIntro() {
        // commitAllowingStateLoss does not throw if the activity's state was already saved, but
        // the change may then be lost on restore.
        currentFragment = GetStartedMessagesFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onPreviousOnIp() {
        // setLastStep must come before the transaction, while the fragment has no view yet,
        // because its onViewCreated reads the step; going back from IP entry reopens the messages
        // on their last page, not the first.
        currentFragment = GetStartedMessagesFragment.newInstance();
        ((GetStartedMessagesFragment)currentFragment).setLastStep();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onFinishOnIp(String address, String port) {
        //Save all settings as default
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Same keys as onServerFound; apply writes in the background, and the false flag marks
        // setup as done.
        preferenceEditor.putString("Settings_Connection_IpAddress", address)
                .putString("Settings_Connection_Port", port)
                .putBoolean("Settings_First_Install", false)
                .apply();
        //Save IP to History
        SettingsUtil.addIpToHistory(this, address);
        // The toast is created before finish, using the activity as context.
        Toast.makeText(this, R.string.GetStarted_finish_msg, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        this.finish();
    }

    @Override
    public void onDoManualConnection(){
        // Plain commit here, unlike the other steps, so this call must come while the activity's
        // state is not yet saved or it throws.
        currentFragment = GetStartedIpPortInputFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commit();
    }

    @Override
    public void onNextOnFinishedMessages(){
        currentFragment = GetStartedScanFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onPreviousOnShowingMessages(){
        currentFragment = GetStartedIntroFragment.newInstance();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onPreviousOnScanning(){
        // As in onPreviousOnIp, the last page is set before the view exists, so going back from
        // the scan lands on the burn-in page.
        currentFragment = GetStartedMessagesFragment.newInstance();
        ((GetStartedMessagesFragment)currentFragment).setLastStep();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, currentFragment, FRAGMENT_TAG)
                .commitAllowingStateLoss();
    }

    @Override
    public void onServerFound(String ip){
        //Save all settings as default
        SharedPreferences.Editor preferenceEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // Only the address comes from the scan; the port is always the default constant.
        preferenceEditor.putString("Settings_Connection_IpAddress", ip)
                .putString("Settings_Connection_Port", Connection.DEFAULT_PORT_ONE_STRING)
                .putBoolean("Settings_First_Install", false)
                .apply();
        //Save IP to History
        SettingsUtil.addIpToHistory(this, ip);
        Toast.makeText(this, R.string.GetStarted_finish_msg, Toast.LENGTH_LONG).show();
        setResult(RESULT_OK);
        this.finish();
    }
}
