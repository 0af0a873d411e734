/*
 * Turns an XML error reply into a dialog for the user. The constructor stores the activity and the
 * raw response. check() parses the response as ApiError, and only when both errorReason and
 * errorExtra are non-empty and the pair matches a known combination does it call show(), which
 * opens a NeoDialog with a title and a description resource. Unmatched pairs show nothing and
 * return normally.
 */
package com.obsavel.watchair.android.mobile.xml.web;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.obsavel.watchair.android.mobile.R;
import com.obsavel.watchair.android.mobile.dialog.NeoDialog;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class ErrorChecker
{
    Activity activity;
    String response;

    public ErrorChecker(Activity activity, String response)
    {
        this.activity = activity;
        this.response = response;
    }

    /**
     * Parse failures from the Persister propagate to the caller as exceptions, so pass only a
     * reply in the apiError format.
     */
    public void check() throws Exception
    {
        Serializer serializer = new Persister();
        ApiError ok = serializer.read(ApiError.class, response);
        // A null read result is turned into a bare Exception, so the caller sees it the same way
        // as a parse failure.
        if (ok == null)
        {
            throw new Exception();
        }
        // TextUtils.isEmpty is true for null or zero length, so a missing or blank reason or extra
        // skips every dialog.
        if (!TextUtils.isEmpty(ok.errorReason))
        {
            if (!TextUtils.isEmpty(ok.errorExtra))
            {
                // Matching is exact and case-sensitive. For example, reason "Incorrect Argument"
                // with extra "Password Mismatch" selects the password_mismatch title and
                // description, while "incorrect argument" matches nothing.
                if (ok.errorReason.equals(INCORRECT_ARGUMENT))
                { //input error field.
                    // Two different extras, this one and "Duplicated Nickname", lead to the same
                    // nickname_in_use title and description.
                    if (ok.errorExtra.equals("Name Already Registered"))
                    {
                        show(R.string.nickname_in_use, R.string.nickname_in_use_desc);
                    }
                    else if (ok.errorExtra.equals("Email Already Registered"))
                    {
                        show(R.string.email_in_use, R.string.email_in_use_desc);
                    }
                    else if (ok.errorExtra.equals("CURL Failed"))
                    {
                        show(R.string.internal_server_error, R.string.internal_server_error_desc);
                    }
                    else if (ok.errorExtra.equals("Duplicated Nickname"))
                    {
                        show(R.string.nickname_in_use, R.string.nickname_in_use_desc);
                    }
                    else if (ok.errorExtra.equals("Unregistered Email"))
                    {
                        show(R.string.unregistered_email, R.string.unregistered_email_desc);
                    }
                    else if (ok.errorExtra.equals("Default Profile"))
                    {
                        show(R.string.delete_fail_default_profile, R.string.delete_fail_default_profile_desc);
                    }
                    else if (ok.errorExtra.equals("Password Mismatch"))
                    {
                        show(R.string.password_mismatch, R.string.password_mismatch_desc);
                    }
                    else if (ok.errorExtra.equals("Illegal Characters in Name"))
                    {
                        show(R.string.nickname_error, R.string.nickname_error_desc);
                    }
                }
                else if (ok.errorReason.equals(NO_RIGHT_FOR_THE_OPERATION))
                {
                    // Uses the same title as the Default Profile case, but with a second
                    // description resource.
                    if (ok.errorExtra.equals("Not Owner"))
                    {
                        show(R.string.delete_fail_default_profile, R.string.delete_fail_default_profile_desc_2);
                    }
                }
            }
        }
    }

    /**
     * Builds a one-button dialog whose OK button only dismisses it, and returns at once without
     * waiting for the user.
     */
    private void show(int title, int desc)
    {
        final NeoDialog dialog = new NeoDialog(activity);
        dialog.setTitle(title);
        dialog.setDesc(desc);
        dialog.addButton(R.string.ok, new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });
        // Errors from showing are printed and swallowed, so check() still returns normally. One
        // example is BadTokenException when the activity's window is no longer valid.
        try
        {
            dialog.show();
        }
        catch (WindowManager.BadTokenException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * These are reason strings as they appear in errorReason; check() compares against
     * INCORRECT_ARGUMENT and NO_RIGHT_FOR_THE_OPERATION.
     */
    private final String INTERNAL_SERVER_ERROR = "Internal Server Error";
    private final String UNAPPROVED_CALL = "Unapproved Call";
    private final String INCORRECT_ARGUMENT = "Incorrect Argument";
    private final String INCONSISTENT_DATA = "Inconsistent Data";
    private final String LOGICAL_ERROR = "Logical Error";
    private final String NO_RIGHT_FOR_THE_OPERATION = "No Right For the Operation";
    private final String DATA_ALREADY_EXISTS = "Data Already Exists";
    private final String DATA_NOT_EXISTS = "Data Not Exists";
    private final String SYSTEM_MAINTENANCE = "System Maintenance";
	
}
