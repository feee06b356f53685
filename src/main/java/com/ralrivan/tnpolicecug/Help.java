/*
 * Offers a button that asks the system to make this app the call-screening role holder and reports
 * the user's answer in a toast. The button calls requestCallScreeningRole, which on Android 10
 * (API 29) and later starts the role request with request code 3. onActivityResult matches that
 * code and shows granted or denied depending on the result code. On older versions the tap does
 * nothing.
 */
package com.ralrivan.tnpolicecug;

import android.app.role.RoleManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.appbar.MaterialToolbar;

public class Help extends AppCompatActivity {

	Button callScreeningButton;

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
								 final Intent data) {
		// Only the role request's code 3 is handled; any other result is ignored.
		if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				Toast.makeText(Help.this,
						"Caller ID Notification Permission Granted!", Toast.LENGTH_SHORT)
						.show();
			} else {
				Toast.makeText(Help.this,
						"Caller ID Notification Permission Denied!", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		MaterialToolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("TNPolice CUG");
		setSupportActionBar(toolbar);
		callScreeningButton = findViewById(R.id.callScreeningButton);
		callScreeningButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestCallScreeningRole();
			}
		});
	}

	private void requestCallScreeningRole() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			RoleManager roleManager = (RoleManager) this
					.getSystemService(this.ROLE_SERVICE);
			Intent intent = roleManager.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
			startActivityForResult(intent, 3);
		}
	}
}
