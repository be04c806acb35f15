/*
 * Shows and sets the overhead and horizon limits and, for a GEM mount, the east and west meridian
 * limits, through commands sent by MyApplication. Each onResume clears every field, then reads the
 * limits one after another with a 100 ms pause between commands, stopping at the first failed
 * read. Accept is enabled only when every read needed for the mount type has succeeded. Accept, or
 * Done on the horizon field while Accept is enabled, sends the overhead limit, then the horizon
 * limit, then for a GEM the two meridian limits, each only after the previous command succeeded.
 * Meridian values are divided by four when read and multiplied by four when sent.
 */
package com.sytelor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

public class LimitsActivity extends Activity {

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_limits);

		if (MyApplication.screenOrientation == 0) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if (MyApplication.screenOrientation == 1) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else if (MyApplication.screenOrientation == 2) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
		else if (MyApplication.screenOrientation == 3) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
		else if(Build.VERSION.SDK_INT >= 18) this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
		else this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		// screen on
		if (((MyApplication) getApplication()).getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
		((MyApplication) getApplication()).commandString("");
		((MyApplication) getApplication()).UpdateStatusInfo();	
				
		TableRow row1 = (TableRow) findViewById(R.id.TableRowML1);
		TableRow row2 = (TableRow) findViewById(R.id.TableRowML2);
		// Meridian rows are shown only for a GEM. Only that type sends and reads the
		// meridian commands below.
		if (MyApplication.mountType != MyApplication.MT_GEM) row1.setVisibility(View.GONE); else row1.setVisibility(View.VISIBLE);		
		if (MyApplication.mountType != MyApplication.MT_GEM) row2.setVisibility(View.GONE); else row2.setVisibility(View.VISIBLE);

        final Button Accept = (Button) findViewById(R.id.buttonLimitsAccept);
		final EditText editHorizonLimit = (EditText) findViewById(R.id.editHorizonLimit);
		editHorizonLimit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// performClick runs the listener even on a disabled button, so a disabled Accept is skipped.
				if (actionId == EditorInfo.IME_ACTION_DONE) { if (Accept.isEnabled()) Accept.performClick(); return true; }
				return false;
			}
		 });
      	
		// Accept starts disabled, and onResume keeps it disabled until its reads finish.
		Accept.setEnabled(false);
        Accept.setOnClickListener(new View.OnClickListener() {
			// When the button is clicked, call this method.
			@Override
			public void onClick(View v) {
					
				int val;
				long steps;
				EditText e;

				// Overhead Limit
				e = (EditText) findViewById(R.id.editOverheadLimit);
				// The overhead text is sent as typed, with no parsing or range check. Whether it
				// is accepted depends only on what commandBool reports.
				if (!((MyApplication) getApplication()).commandBool("So"+e.getText())) { Toast.makeText(getBaseContext(), "Failed to set overhead limit", Toast.LENGTH_SHORT).show(); } else {
					// Each later command waits 100 ms after the previous one. The sleep blocks the
					// thread running the click.
					try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
					if (!((MyApplication) getApplication()).commandBool("Sh"+editHorizonLimit.getText())) { Toast.makeText(getBaseContext(), "Failed to set horizon limit", Toast.LENGTH_SHORT).show(); } else {
      					// For a mount other than a GEM, the click ends after the two limits. Only
      					// a GEM goes on to the meridian commands.
      					if (MyApplication.mountType != MyApplication.MT_GEM) {
							Toast.makeText(getBaseContext(), "Limits set", Toast.LENGTH_SHORT).show();
							Button Accept = (Button) findViewById(R.id.buttonLimitsAccept);
							Accept.setEnabled(true);
						} else {
							try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
							e = (EditText) findViewById(R.id.editMeridianLimitE);
							// A value that does not parse ends the click with a toast. By then the
							// overhead and horizon limits have already been set.
							try { val = Integer.parseInt(e.getText().toString(),10); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Invalid value meridian limit E", Toast.LENGTH_SHORT).show(); return; }
							// The typed value is multiplied by four. For example, 10 becomes
							// 10*60/15 = 40 and is sent as SXE9,40.
							try { steps = Math.round(val*60.0/15.0); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Invalid value meridian limit E", Toast.LENGTH_SHORT).show(); return; }
							if (!((MyApplication) getApplication()).commandBool("SXE9,"+Long.toString(steps))) { Toast.makeText(getBaseContext(), "Failed to set meridian limit E", Toast.LENGTH_SHORT).show(); } else {
								try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
								e = (EditText) findViewById(R.id.editMeridianLimitW);
								try { val = Integer.parseInt(e.getText().toString(),10); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Invalid value meridian limit W", Toast.LENGTH_SHORT).show(); return; }
								try { steps = Math.round(val*60.0/15.0); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Invalid value meridian limit W", Toast.LENGTH_SHORT).show(); return; }
								// West uses the same times-four conversion as east and is sent
								// with SXEA only after east succeeded.
								if (!((MyApplication) getApplication()).commandBool("SXEA,"+Long.toString(steps))) { Toast.makeText(getBaseContext(), "Failed to set meridian limit W", Toast.LENGTH_SHORT).show(); } else {
									Toast.makeText(getBaseContext(), "Limits set", Toast.LENGTH_SHORT).show();
									Button Accept = (Button) findViewById(R.id.buttonLimitsAccept);
									Accept.setEnabled(true);
}}}}}}});
}

	@Override
	public void onPause() {
		super.onPause();
		((MyApplication) getApplication()).activityPaused();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		((MyApplication) getApplication()).activityResumed();

		Button Accept = (Button) findViewById(R.id.buttonLimitsAccept);
		// Kept disabled until the reads below succeed. After a failed read, neither Accept nor
		// Done on the horizon field does anything.
		Accept.setEnabled(false);

		// All fields are cleared first, so a failed read leaves its own field and every later
		// field empty.
		EditText e = (EditText) findViewById(R.id.editOverheadLimit);
		e.setText("");
		EditText eh = (EditText) findViewById(R.id.editHorizonLimit);
		eh.setText("");
		
		EditText editMeridianLimitE = (EditText) findViewById(R.id.editMeridianLimitE);
		editMeridianLimitE.setText("");

		EditText editMeridianLimitW = (EditText) findViewById(R.id.editMeridianLimitW);
		editMeridianLimitW.setText("");

		String ol=((MyApplication) getApplication()).commandString("Go");
		if (ol.length()<1) { Toast.makeText(getBaseContext(), "Failed to get overhead limit", Toast.LENGTH_SHORT).show(); } else {
			// The last character of the reply is dropped before it is shown.
			ol=ol.substring(0,ol.length()-1);
			e.setText(ol);
			e.setSelection(0, e.getText().length());
			
			try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
			String hl=((MyApplication) getApplication()).commandString("Gh");
			if (hl.length()<1) { Toast.makeText(getBaseContext(), "Failed to get horizon limit", Toast.LENGTH_SHORT).show(); } else {
				// Every * and + is removed from the horizon reply before it is shown, so a reply
				// of +10* would show as 10.
				hl=hl.replace("*","").replace("+","");
				eh.setText(hl);
				eh.setSelection(0, eh.getText().length());
					
				// For mounts other than a GEM, Accept is enabled once the overhead and horizon
				// limits are both read.
				if (MyApplication.mountType != MyApplication.MT_GEM) {
					Button Accept2 = (Button) findViewById(R.id.buttonLimitsAccept);
					Accept2.setEnabled(true);
				} else {
					try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
						
					String oml=((MyApplication) getApplication()).commandString("GXE9");
					if (oml.length()<1) { Toast.makeText(getBaseContext(), "Failed to get meridian limit E", Toast.LENGTH_SHORT).show(); } else {
						// A reply that does not parse ends onResume with a toast, leaving Accept
						// disabled and both meridian fields empty.
						int val; try { val = Integer.parseInt(oml,10); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Failed to get meridian limit E", Toast.LENGTH_SHORT).show(); return; }
						// The reply is divided by four and rounded, the inverse of the conversion
						// used when sending. For example, 41 gives 41/60*15 = 10.25, which is
						// shown as 10.
						Long steps; try { steps = Math.round(val/60.0*15.0); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Failed to get meridian limit E", Toast.LENGTH_SHORT).show(); return; }
						editMeridianLimitE.setText(steps.toString());
						editMeridianLimitE.setSelection(0, editMeridianLimitE.getText().length());
								
						try { Thread.sleep(100); } catch (InterruptedException e1) { e1.printStackTrace(); }
						// West is read only after the east reply was read and parsed.
						oml=((MyApplication) getApplication()).commandString("GXEA");
						if (oml.length()<1) { Toast.makeText(getBaseContext(), "Failed to get meridian limit W", Toast.LENGTH_SHORT).show(); } else {
							try { val = Integer.parseInt(oml,10); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Failed to get meridian limit W", Toast.LENGTH_SHORT).show(); return; }
							try { steps = Math.round(val/60.0*15.0); } catch (Exception ex) { Toast.makeText(getBaseContext(), "Failed to get meridian limit W", Toast.LENGTH_SHORT).show(); return; }
							editMeridianLimitW.setText(steps.toString());
							editMeridianLimitW.setSelection(0, editMeridianLimitW.getText().length());
								
							// Reached only after all four reads succeeded.
							Button Accept2 = (Button) findViewById(R.id.buttonLimitsAccept);
							Accept2.setEnabled(true);
}}}}}
}
}
