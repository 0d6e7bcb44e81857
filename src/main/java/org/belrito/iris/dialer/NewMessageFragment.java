/*
 * Composes and sends a message through UMS. onCreateView fills the recipients field from the
 * opener's arguments and picks which field takes the focus. onClick splits the recipients on
 * commas and checks that there is something to send. It then maps the mode argument to a message
 * type and sends through ConfigManager. A successful answer refreshes ConfigManager and pops this
 * screen; any failure shows a toast and keeps the screen open.
 */
package org.belrito.iris.dialer;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.belrito.android.umslibrary.response.UMSResponse;
import com.belrito.tconnect.R;

import java.util.ArrayList;
import java.util.List;

import org.belrito.iris.http.ConfigManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A new message: its recipients (IM ids or numbers separated by commas; those the opener hands under
 * "recipients" are filled in) and its text, sent through UMS as the kind the opener names under
 * "mode" (2 chat, 4 and 8 broadcast, 16 SMS). Once UMS has it, the history is fetched again and the
 * screen closes. With "focusRecipients" the recipients field takes the focus.
 */
public class NewMessageFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = "NewMessageFragment";

    private EditText recipients;
    private EditText text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.new_message, container, false);
        recipients = view.findViewById(R.id.message_recipients);
        text = view.findViewById(R.id.message_text);
        view.findViewById(R.id.message_send).setOnClickListener(this);
        // getArguments is read without a null check, so the opener has to pass arguments; the
        // recipients list inside them may be absent.
        List<String> given = getArguments().getStringArrayList("recipients");
        if (given != null) {
            recipients.setText(TextUtils.join(", ", given));
        }
        (getArguments().getBoolean("focusRecipients") ? recipients : text).requestFocus();
        return view;
    }

    @Override
    public void onClick(View view) {
        List<String> to = new ArrayList<>();
        // For example "alice, , 555" gives [alice, 555]: each part is trimmed and blank parts are
        // dropped.
        for (String recipient : recipients.getText().toString().split(",")) {
            if (!recipient.trim().isEmpty()) {
                to.add(recipient.trim());
            }
        }
        // No recipient or empty text shows the error on the recipients field and sends nothing.
        if (to.isEmpty() || text.length() == 0) {
            recipients.setError(getString(R.string.message_incomplete));
            return;
        }
        int mode = getArguments().getInt("mode");
        // 16 maps to "SMS", 4 and 8 to "groupbroadcast", and any other value, including an absent
        // mode read as 0, to "chat".
        String type = mode == 16 ? "SMS" : mode == 4 || mode == 8 ? "groupbroadcast" : "chat";
        ConfigManager.getInstance().sendMessage(to, type, text.getText().toString(), new Callback<UMSResponse>() {
            @Override
            public void onResponse(Call<UMSResponse> call, Response<UMSResponse> response) {
                // Success needs an HTTP success, a body and no error flag. Anything else calls
                // onFailure with a null throwable, which shows the same toast.
                if (response.isSuccessful() && response.body() != null && !response.body().isErrorResponse()) {
                    ConfigManager.getInstance().refresh();
                    // The screen may be gone by the time the answer arrives; the refresh still
                    // happens, but nothing is popped.
                    if (isAdded()) {
                        getFragmentManager().popBackStack();
                    }
                } else {
                    onFailure(call, null);
                }
            }

            @Override
            public void onFailure(Call<UMSResponse> call, Throwable t) {
                // Uses the application context rather than the activity, so the toast does not
                // need the fragment to be attached.
                Toast.makeText(getAppContext(), R.string.message_not_sent, Toast.LENGTH_LONG).show();
            }
        });
    }
}
