/*
 * Searches the local network for servers as soon as its view is created and shows a progress icon
 * until the search reports back. The result is handled on the UI thread: one server reports it to
 * the host right away, several open a dialog to pick one, and none turn the Next button into a
 * manual-entry button. The Next button's label is the state its click reads: "Finish" sends
 * foundIp to the host, "Manual" asks for manual entry. If the device has no Wi-Fi address, no
 * search starts and only Previous does anything.
 */
package rils.apps.touchportal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import rils.apps.touchportal.services.FindServerThread;

public class GetStartedScanFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    /**
     * The click handler compares the button text with these labels, so text set elsewhere must
     * match them exactly to have an effect.
     */
    private final String BUTTON_TEXT_FINISH = "Finish";
    private final String BUTTON_TEXT_MANUAL = "Manual";
    private ProgressBar loadingIcon;
    private TextView succesMessage;
    private Button btnNext;
    /**
     * Empty until a server is picked; it is reset on every view creation.
     */
    private String foundIp = "";

    public GetStartedScanFragment() {
    }

    public static GetStartedScanFragment newInstance() {
        return new GetStartedScanFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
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
        return inflater.inflate(R.layout.fragment_get_started_scanning, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        btnNext = view.findViewById(R.id.Btn_GetStared_Scanning_next);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null){
                    // If the label equals neither constant, the click does nothing.
                    if (btnNext.getText().equals(BUTTON_TEXT_MANUAL))
                        listener.onDoManualConnection();
                    else if (btnNext.getText().equals(BUTTON_TEXT_FINISH))
                        listener.onServerFound(foundIp);
                }
            }
        });
        // Kept disabled until a search result arrives, so Next can't act before foundIp or the
        // label is set.
        btnNext.setEnabled(false);

        Button previousBtn = view.findViewById(R.id.Btn_GetStared_Scanning_previous);
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onPreviousOnScanning();
            }
        });

        loadingIcon = view.findViewById(R.id.GetStarted_Loading);
        loadingIcon.setVisibility(View.VISIBLE);
        succesMessage = view.findViewById(R.id.GetStarted_scan_result_textview);
        succesMessage.setVisibility(View.GONE);
        foundIp = "";

        // The search starts on each view creation, so returning to this step scans again.
        startSearching();
    }

    /**
     * Builds a dialog with one row per address, in list order, and passes this fragment and the
     * list to GetStartedConnectClickListener.
     */
    private void showConnectMultipleServerConnectDialog(@NonNull  final ArrayList<String> iplist) {
        if (getActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Choose TP Server to connect with");
        // add a list
        builder.setItems(iplist.toArray(new String[0]), new GetStartedConnectClickListener(this, iplist));
        // create and show the alert dialog
        AlertDialog dialog = builder.create();
        // runOnUiThread runs the show at once when already on the UI thread, as it is when called
        // from the result handler.
        getActivity().runOnUiThread(dialog::show);
    }

    /**
     * which is the row index, matching iplist order since the rows came from the same list; the
     * host is told at once, as in the single-server case.
     */
    public void onServerChosen(ArrayList<String> iplist, DialogInterface dialog, int which) {
        String selectedIp = iplist.get(which);
        btnNext.setText(BUTTON_TEXT_FINISH);
        foundIp = selectedIp;
        succesMessage.setText(getString(R.string.GetStarted_scan_end_message_server_found));
        listener.onServerFound(foundIp);
    }

    private void startSearching(){
        String ip = ToolUtil.getWifiIpAddress(getActivity());
        int port = Connection.getConnectionPortOne(getActivity());
        // With a null or empty address the thread never starts, leaving Next disabled and the
        // loading icon showing.
        if (ip != null && !ip.isEmpty()) {
            new FindServerThread(ip, port, new FindServerThread.Listener() {
                @Override
                public void onResult(ArrayList<String> ips) {
                    // The loop variable shadows the outer ip only inside this loop.
                    for (String ip : ips){
                        Log.i("TP", "Touch Portal Server result server: " + ip);
                    }
                    // The views are only touched inside this runOnUiThread block; a detached
                    // fragment skips the update entirely.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The fragment may have left between the post and this run.
                                if (!isAdded() || listener == null) return;
                                btnNext.setEnabled(true);
                                loadingIcon.setVisibility(View.GONE);
                                if (ips.size() == 1){
                                    btnNext.setText(BUTTON_TEXT_FINISH);
                                    foundIp = ips.get(0);
                                    succesMessage.setText(getString(R.string.GetStarted_scan_end_message_server_found));
                                    listener.onServerFound(foundIp);
                                } else if (ips.size() > 1){
                                    showConnectMultipleServerConnectDialog(ips);
                                } else {
                                    if (getActivity() != null) succesMessage.setText(getString(R.string.GetStarted_scan_end_message_none_found));
                                    btnNext.setText(BUTTON_TEXT_MANUAL);
                                }
                                // Shown in all three cases, replacing the loading icon hidden
                                // above.
                                succesMessage.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    public interface OnFragmentInteractionListener {
        void onDoManualConnection();
        void onPreviousOnScanning();
        void onServerFound(String ip);
    }
}
