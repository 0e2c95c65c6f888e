/*
 * Settings screen whose headers come from an XML resource, with a dark theme applied from a stored
 * preference. setAccount_GoogleDrive opens an account chooser, and onActivityResult applies and
 * saves the chosen name.
 */
package renleria.base;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.NonNull;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class Options extends PreferenceActivity
{
	/**
	 * Static, so all instances share it; onBuildHeaders rebuilds it and isValidFragment checks
	 * against it.
	 */
	private static List<String> fragments = new ArrayList<>();

    static final int REQUEST_ACCOUNT_PICKER = 1;


    @Override
    public void onBuildHeaders(List<Header> target)
    {
    	 loadHeadersFromResource(R.xml.options, target);

        // Cleared first so rebuilding the headers does not pile up duplicate entries.
        fragments.clear();

        for(Header header: target)
        	fragments.add(header.fragment);

        setTitle(getString(R.string.menu_opt));
    }

	@Override
	protected boolean isValidFragment(String fragmentName)
	{	return fragments.contains(fragmentName);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    // setTheme must run before super.onCreate to affect the views built there; a missing key
	    // means the default theme.
	    if(RenleRia.Options.getBoolean("DarkTheme",false))
	    	setTheme(R.style.DarkTheme);

		super.onCreate(savedInstanceState);

		 getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
    public void onHeaderClick(@NonNull Header header, int pos)
    {
    	super.onHeaderClick(header, pos);

        if (header.id == R.id.hd_Back)
        	 finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	    switch(requestCode)
	    {
	    case REQUEST_ACCOUNT_PICKER:
	        // A cancelled pick or a result without extras leaves the stored account unchanged.
	        if (resultCode == RESULT_OK && data != null && data.getExtras() != null)
            {
	            String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
	            if(accountName != null)
	            {
					// Применить каунт
					RenleRia.setGoogleDrive(accountName);

					// Обновить параметры
	                RenleRia.Options.edit().putString("acc_Name_GD", accountName).apply();
                    frag_Opt_General.p_GD.setSummary(accountName);
	            }
	        }
	        break;
	    }
	}

    void setAccount_GoogleDrive() // Выбрать активный каунт
    {
        // The chosen account comes back through onActivityResult under REQUEST_ACCOUNT_PICKER.
        Intent intent = RenleRia.credential.newChooseAccountIntent();
		startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
    }
}
