/*
 * Collects a server URL and login on a setup screen, checks them against the server in a
 * background task, and on success stores them and opens the task list. onCreate fills the fields
 * from stored settings; the setup button runs InitSettings, which validates the fields, keeps the
 * parsed credentials and URL in fields and starts the URL validator. Its result comes back to
 * OnAsyncTaskComplete, which reads the response code and either calls SaveSettings and
 * OpenTaskList or shows a message. SaveSettings reads the credentials and URL set earlier by
 * InitSettings, so it depends on that call having run first. Picking a language in the spinner
 * stores its ID and, if the user touched the spinner, saves the typed values and restarts the
 * screen so the new language takes effect.
 */
package com.sollenor.tasks2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.sollenor.tasks2.rest.RestClient;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Locale;

import org.apache.http.auth.NTCredentials;

public class SetupScreen extends Activity implements IAsyncTaskListener<AsyncTaskResult<RestClient>>,
        ILoginSuccessfulListener {

    /**
     * Built by InitSettings from the login field and kept until the asynchronous check succeeds,
     * when SaveSettings stores it.
     */
    private NTCredentials mCredentials = null;
    /**
     * URL from the setup field with one trailing slash removed; set in InitSettings and stored by
     * SaveSettings.
     */
    private String mServerUrl = "";
    private Spinner m_spnLanguage = null;
    /**
     * Set only by the touch listener, so a user's pick can be told apart from the setSelection
     * call in onCreate, which also fires onItemSelected.
     */
    private boolean m_spinnerTouched = false;

    /**
     * Relaunches this screen so its layout is inflated again under the newly stored language;
     * finish closes the old-language instance.
     */
    private void DoRestart()
    {
        // Runs before the relaunch so typed values survive; the new instance reads them back in
        // LoadTempValues.
        SaveTempValues();
        Intent mainIntent = new Intent(this,SetupScreen.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    private void SaveTempValues() {
        EditText txtURL = (EditText)findViewById(R.id.txtSetupURL);
        EditText txtLogin = (EditText)findViewById(R.id.txtSetupLogin);
        EditText txtPassword = (EditText)findViewById(R.id.txtSetupPassword);

        // An empty URL field leaves the stored URL unchanged.
        if (txtURL.getText().toString().length()>0) {
            SettingsManager.SetServerURL(txtURL.getText().toString(), this);
        }


        String userName = txtLogin.getText().toString();
        String password = txtPassword.getText().toString();

        String domain = "";

        // Splits at the first backslash, e.g. "ab\cd" gives domain "ab" and user "cd"; without a
        // backslash the domain stays empty.
        if (userName.contains("\\")) {
            domain = userName.substring(0, userName.indexOf("\\"));
            userName = userName.substring(userName.indexOf("\\") + 1, userName.length());
        }

        // The workstation argument is always an empty string here.
        NTCredentials credentials = new NTCredentials(userName, password, "", domain);
        SettingsManager.SaveCredentials(credentials, this);
    }

    private void LoadTempValues() {
        EditText txtURL = (EditText)findViewById(R.id.txtSetupURL);
        EditText txtLogin = (EditText)findViewById(R.id.txtSetupLogin);
        EditText txtPassword = (EditText)findViewById(R.id.txtSetupPassword);

        String serverURL = SettingsManager.GetServerURL(this);
        if (serverURL != null)
        {
            txtURL.setText(serverURL);
        }

        NTCredentials credentials = SettingsManager.ReadCredentials(this);
        if (credentials != null)
        {
            String userName = credentials.getUserName();
            String domain = credentials.getDomain();
            // With an empty domain only the bare user name is shown.
            if (domain.length()>0) {
                userName = domain + "\\" + userName;
            }

            txtLogin.setText(userName);
            txtPassword.setText(credentials.getPassword());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SettingsManager.IsSetupComplete(this)) {
            OpenTaskList(); // if setup is complete, just open task list
        }

        // Applies the stored language before setContentView so the inflated layout uses its
        // strings.
        SettingsManager.UpdateLocale(this);

        setContentView(R.layout.setup_screen);

        Locale currentLocale = Locale.getDefault();
        String deviceLanguage = currentLocale.getLanguage();

        m_spnLanguage = (Spinner)findViewById(R.id.spnLanguage);
        // Matches the spinner to the device language; onItemSelected then stores that language ID,
        // but without a restart because the touch flag is still false.
        SetSpinnerLanguage(deviceLanguage);

        m_spnLanguage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                m_spinnerTouched = true;
                // Returning false lets the spinner still handle the touch and open its list.
                return false;
            }
        });

        m_spnLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                UpdateGUILanguage();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Button btnSetup = (Button)findViewById(R.id.btnSetup);
        btnSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InitSettings();
            }
        });

        Button btnHelp = (Button)findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowHelp();
            }
        });

        // Runs last, so stored values, including those saved before a language restart, replace
        // the empty fields.
        LoadTempValues();
    }

    private void ShowHelp() {
        Intent i = new Intent(this,HelpScreen.class);
        startActivity(i);
    }

    /**
     * A device language of "lt", in any case, selects position 0; every other language selects
     * position 1.
     */
    private void SetSpinnerLanguage(String languageCode) { // set spinner language to device language
        if (languageCode.equalsIgnoreCase("lt")) {
            m_spnLanguage.setSelection(0);
        } else {
            m_spnLanguage.setSelection(1);
        }
    }

    private void UpdateGUILanguage() {
        // Stores the selected item ID plus one as a string, e.g. ID 0 is stored as "1".
        long languageID = m_spnLanguage.getSelectedItemId() + 1;
        SettingsManager.SetLanguageID(String.valueOf(languageID), this);
        if (m_spinnerTouched) {
            DoRestart();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-applies the stored language whenever the configuration changes, so the language
        // chosen in the app stays in use.
        SettingsManager.UpdateLocale(this);
    }

    private void InitSettings() {
        EditText txtURL = (EditText)findViewById(R.id.txtSetupURL);
        EditText txtLogin = (EditText)findViewById(R.id.txtSetupLogin);
        EditText txtPassword = (EditText)findViewById(R.id.txtSetupPassword);

        // On failure ValidateFields has already shown a toast, so nothing else happens.
        if (ValidateFields(txtURL, txtLogin, txtPassword)) {
            String userName = txtLogin.getText().toString();
            String password = txtPassword.getText().toString();

            String domain = "";

            if (userName.contains("\\")) {
                domain = userName.substring(0, userName.indexOf("\\"));
                userName = userName.substring(userName.indexOf("\\") + 1, userName.length());
            }

            mCredentials = new NTCredentials(userName, password, "", domain);

            SolleNorURLValidator urlValidator = new SolleNorURLValidator(this, this, mCredentials);
            mServerUrl = txtURL.getText().toString();
            if (mServerUrl.endsWith("/"))
                mServerUrl = mServerUrl.substring(0,mServerUrl.lastIndexOf("/")); // remove trailing slash from end of url
            urlValidator.execute(mServerUrl);
        }
    }

    private boolean ValidateFields(EditText txtURL, EditText txtLogin, EditText txtPassword) {
        boolean valid = false;
        String strUrl = txtURL.getText().toString();
        String strLogin = txtLogin.getText().toString();
        String strPassword = txtPassword.getText().toString();

        // Checks run in order and only the first failing check shows its toast; text of only
        // spaces counts as empty.
        if (strUrl.trim().length() == 0)
        {
            String msg = getString(R.string.setup_no_URL);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else
        if (strLogin.trim().length() == 0)
        {
            String msg = getString(R.string.setup_no_login);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else
        if (strPassword.trim().length() == 0)
        {
            String msg = getString(R.string.setup_no_password);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
        else
        if (!(strUrl.toLowerCase().startsWith("http") || strUrl.toLowerCase().startsWith("https"))) {
            String msg = getString(R.string.setup_invalid_URL);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        } // don't check url validity here, test in async task
        else
        {
            valid = true;
        }

        return valid;
    }

    @Override
    public void OnAsyncTaskComplete(AsyncTaskResult<RestClient> result) { // callback of the url validation task
        // A task error goes to ErrorDialog; a missing result gets the bad-server message instead.
        if (result.GetError() != null) {
            ErrorDialog err = new ErrorDialog(this, getLayoutInflater());
            err.ShowError(result.GetError());
        } else {
            RestClient serverResponse = result.GetResult();
            if (serverResponse == null) {
                MessageDialog(getString(R.string.setup_bad_server));
            } else {

                int responseCode = serverResponse.getResponseCode();
                switch (responseCode) {
                    case 200:
                        String responseBody = serverResponse.getResponse();
                        // Keeps only the first line, e.g. "812\nok" becomes "812".
                        if (responseBody.contains("\n"))
                            responseBody = responseBody.substring(0, responseBody.indexOf("\n")); // trim \n from server response
                        long versionID = 0;

                        try {
                            // A body that is not a number is reported to Firebase crash reporting
                            // with the full response, and the break leaves the switch without
                            // saving anything.
                            versionID = Long.parseLong(responseBody);
                        }
                        catch (NumberFormatException e) {
                            FirebaseCrash.report(new Exception(String.format("VersionCheckError, response: %s",serverResponse.getResponse())));
                            MessageDialog(getString(R.string.error_unknow));
                            break;
                        }

                        // server version must be above 751
                        if (versionID > 751L)
                        {
                            // Settings are stored before the task list opens and this screen
                            // finishes.
                            SaveSettings();
                            OpenTaskList();
                        }
                        else
                        {
                            MessageDialog(getString(R.string.setup_bad_version));
                        }
                        break;
                    // A 401 status means the server refused the credentials, so the bad-login
                    // message is shown.
                    case 401:
                        MessageDialog(getString(R.string.setup_bad_login));
                        break;
                    // A 404 status gets the same message as a version that is too low.
                    case 404:
                        MessageDialog(getString(R.string.setup_bad_version));
                        break;
                    // Any other status, such as 500, gets the generic error message.
                    default:
                        MessageDialog(getString(R.string.error_unknow));
                        break;
                }
            }
        }
    }

    /**
     * Stores the values captured by InitSettings, not the current field text; once setup is marked
     * complete, a later onCreate goes straight to the task list.
     */
    private void SaveSettings() {
        SettingsManager.SetServerURL(mServerUrl,this);
        SettingsManager.SaveCredentials(mCredentials,this);
        SettingsManager.SetIsLoginStored(true, this);
        SettingsManager.SetSetupComplete(this);
    }

    private void OpenTaskList() {
        Intent i = new Intent(this, TaskList.class);
        startActivity(i);
        // Finishing removes setup from the back stack.
        finish(); // does not return to setup screen on back press
    }

    private void MessageDialog(String message) {
        // The dialog has a title and message but no buttons.
        AlertDialog.Builder dlg = new AlertDialog.Builder(SetupScreen.this);
        AlertDialog dialog = dlg.create();

        dialog.setTitle(getString(R.string.setup_err_dialog));
        dialog.setMessage(message);
        dialog.show();
    }

    /**
     * Login success needs no action on this screen.
     */
    @Override
    public void OnLoggedIn() {

    }
}
