package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for EasyPermissions (pub.devrel.easypermissions), which is served only with AndroidX
 * dependencies that no registry here serves. Only the members the app calls: it checks and asks
 * Android for runtime permissions (showing the rationale first when Android says so), logs the
 * result, and calls the receivers' AfterPermissionGranted method once all are granted.
 */
public class EasyPermissions {
	private static final String TAG = "EasyPermissions";

	public static boolean hasPermissions(Context context, String... perms) {
		// Permissions are granted at install time before Android 6
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		for (String perm : perms) {
			if (context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	public static void requestPermissions(final Activity host, String rationale, final int requestCode, final String... perms) {
		boolean showRationale = false;
		for (String perm : perms) {
			showRationale |= host.shouldShowRequestPermissionRationale(perm);
		}
		if (!showRationale) {
			host.requestPermissions(perms, requestCode);
			return;
		}
		new AlertDialog.Builder(host)
				.setMessage(rationale)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						host.requestPermissions(perms, requestCode);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
		List<String> denied = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				denied.add(permissions[i]);
			}
		}
		Log.d(TAG, "Request " + requestCode + ": " + (permissions.length - denied.size()) + " granted, denied " + denied);
		if (permissions.length == 0 || !denied.isEmpty()) {
			return;
		}
		for (Object receiver : receivers) {
			for (Method method : receiver.getClass().getDeclaredMethods()) {
				AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
				if (annotation != null && annotation.value() == requestCode) {
					try {
						method.setAccessible(true);
						method.invoke(receiver);
					} catch (ReflectiveOperationException e) {
						throw new RuntimeException("Unable to call " + method.getName(), e);
					}
				}
			}
		}
	}
}
