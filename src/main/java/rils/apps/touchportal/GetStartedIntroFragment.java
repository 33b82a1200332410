package rils.apps.touchportal;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * First step of the wizard: tells what the app does. Next goes on to the messages, Cancel leaves
 * the wizard.
 */
public class GetStartedIntroFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    public GetStartedIntroFragment() {
    }

    public static GetStartedIntroFragment newInstance() {
        return new GetStartedIntroFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_get_started_intro, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Button nextBtn = view.findViewById(R.id.Btn_GetStared_Intro_next);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onNextOnIntro();
            }
        });

        Button cancelBtn = view.findViewById(R.id.Btn_GetStared_Intro_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onCancelOnIntro();
            }
        });
    }

    public interface OnFragmentInteractionListener {
        void onCancelOnIntro();
        void onNextOnIntro();
    }
}
