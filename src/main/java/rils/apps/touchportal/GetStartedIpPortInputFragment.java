/*
 * Shows a screen where the user types the server's IP address, prefilled with the device's Wi-Fi
 * address cut after its last dot. Finish accepts the text only if Patterns.IP_ADDRESS matches all
 * of it, then reports it with the default port, since no port is asked for; otherwise a toast is
 * shown. Cancel goes back a step. The host activity is the listener, set on attach and cleared on
 * detach.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;

public class GetStartedIpPortInputFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    private EditText inputIp;

    public GetStartedIpPortInputFragment() {
    }

    public static GetStartedIpPortInputFragment newInstance() {
        return new GetStartedIpPortInputFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must implement the listener; any other host makes attaching fail with a
        // RuntimeException.
        if (context instanceof OnFragmentInteractionListener) {
            this.listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_get_started_ipport, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click after detaching reaches no activity; both click handlers check it for
        // null.
        this.listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button nextBtn = view.findViewById(R.id.Btn_GetStared_Ip_finish);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // inputIp is read at click time; it is assigned later in this method, but clicks
                // arrive only after the method returns.
                String inputIpValue = inputIp.getText().toString();
                // matches() needs the whole text to be an address, so the untouched prefill
                // "192.168.1." fails and shows the toast.
                Matcher matcher = Patterns.IP_ADDRESS.matcher(inputIpValue);
                if (matcher.matches()){
                    // The port is never user input on this screen; the default constant is passed
                    // every time.
                    if (listener != null) listener.onFinishOnIp(inputIpValue, Connection.DEFAULT_PORT_ONE_STRING);
                } else Toast.makeText(getContext(), R.string.GetStarted_invalid_ip, Toast.LENGTH_LONG).show();
            }
        });
        Button cancelBtn = view.findViewById(R.id.Btn_GetStared_Ip_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPreviousOnIp();
            }
        });

        inputIp = view.findViewById(R.id.GetStarted_Ip_address);
        //Get users IP, strip the last part and prefill the inputfield with the remaining prefix
        String IPAddress = ToolUtil.getWifiIpAddress(getActivity());
        if (IPAddress != null) {
            int lastDot = IPAddress.lastIndexOf(".");
            String baseIP = IPAddress.substring(0, lastDot);
            String prefilledIP = baseIP + ".";
            inputIp.setText(prefilledIP);
        }
    }

    public interface OnFragmentInteractionListener {
        void onPreviousOnIp();
        void onFinishOnIp(String address, String port);
    }
}
