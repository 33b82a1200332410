/*
 * Shows a short series of pages, each a title and message, in one view with Next and Previous
 * buttons; step indexes the page list. Next past the last page tells the host the messages are
 * finished, and Previous before the first tells it to go back. Each time page index 1 is shown,
 * the Wi-Fi connection is checked and a message appears if it is off. setLastStep lets the host
 * open the series on its last page, but only if it is called before the view is created.
 */
package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public class GetStartedMessagesFragment extends Fragment {

    private OnFragmentInteractionListener listener;
    /**
     * Index into stepContent, kept between 0 and size - 1 by the button handlers; it is not saved
     * to a Bundle, so a fragment rebuilt by the system starts at 0.
     */
    private int step = 0;
    /**
     * Empty until onViewCreated fills it; doStep reads stepContent.get(step), so it needs the list
     * filled first.
     */
    private ArrayList<GetStartedPage> stepContent = new ArrayList<>();
    private TextView titleTextview;
    private TextView messageTextview;

    public GetStartedMessagesFragment() {
    }

    public static GetStartedMessagesFragment newInstance() {
        return new GetStartedMessagesFragment();
    }

    public void doStep(){
        // The null checks skip the text updates, and the list read, when called before
        // onCreateView has found the views.
        if (titleTextview != null) titleTextview.setText(stepContent.get(step).title);
        if (messageTextview != null) messageTextview.setText(stepContent.get(step).message);
        // Runs whenever page 1 becomes current: by Next, by Previous, or on first show after
        // setLastStep; getActivity is null once detached.
        if (step == 1 && getActivity() != null) {
            //Check for viable wifi connection
            Context context = getActivity();
            if (!ToolUtil.isConnectedToWifi(context)) {
                ToolUtil.showMessage(context, context.getResources().getString(R.string.main_no_wifi_is_on_title), context.getResources().getString(R.string.main_no_wifi_is_on_body));
            }
        }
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
        View view = inflater.inflate(R.layout.fragment_get_started_installation, container, false);
        titleTextview = view.findViewById(R.id.GetStarted_Installation_title_textview);
        messageTextview = view.findViewById(R.id.GetStarted_Installation_title_body_textview);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //Ok button
        Button nextBtn = view.findViewById(R.id.Btn_GetStared_Installation_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With two pages, Next on step 0 moves to 1, and Next on step 1 hands over to the
                // host.
                if (step < stepContent.size() - 1){
                    step++;
                    doStep();
                } else {
                    if (listener != null) listener.onNextOnFinishedMessages();
                }
            }
        });
        //Previous button
        Button previousBtn = view.findViewById(R.id.Btn_GetStared_Installation_previous);
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Previous on step 1 returns to 0; on step 0 the host leaves this step.
                if (step > 0) {
                    step--;
                    doStep();
                } else {
                    if (listener != null) listener.onPreviousOnShowingMessages();
                }
            }
        });

        // The order added here sets the step numbers. setLastStep and the Wi-Fi check in doStep
        // both assume the burn-in page is index 1. A recreated view fills the list anew.
        stepContent.clear();
        stepContent.add(new GetStartedPage(getString(R.string.GetStarted_Installation_title), getString(R.string.GetStarted_Installation_body)));
        stepContent.add(new GetStartedPage(getString(R.string.GetStarted_Messages_burnin_title), getString(R.string.GetStarted_Messages_burnin_body)));


        doStep();
    }

    public interface OnFragmentInteractionListener {
        void onNextOnFinishedMessages();
        void onPreviousOnShowingMessages();
    }

    /**
     * Index 1 is the last of the two pages added in onViewCreated, whose doStep then shows it.
     */
    public void setLastStep(){
        step = 1;
    }

    /**
     * Inner class holding one page's title and message as plain public fields.
     */
    class GetStartedPage {
        public String title;
        public String message;
        public GetStartedPage(String title, String message){
            this.title = title;
            this.message = message;
        }
    }
}
