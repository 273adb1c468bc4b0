/*
 * Shows an assignment's instructions, teacher, classroom, assigned date and article title, read
 * from the fragment's argument Bundle, in a dialog closed by its dismiss button. It is created
 * through newInstance so the arguments are attached; onCreateView reads them by string key, and
 * onResume sets the dialog window's layout size.
 */
package com.dratavik.android.binder;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dratavik.android.R;

public class InstructionsDialogFragment extends DialogFragment {
    /**
     * The Bundle is stored as fragment arguments, so the values survive when the system recreates
     * the fragment.
     */
    public static InstructionsDialogFragment newInstance(Bundle args) {
        InstructionsDialogFragment frag = new InstructionsDialogFragment();
        frag.setArguments(args);

        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.instructions_dialog_fragment, container, false);

        // A missing key gives null and leaves that TextView empty; without arguments at all, as
        // when built without newInstance, these calls throw.
        String instructions = getArguments().getString("instructions");
        String teacher = getArguments().getString("teacherName");
        String classroom = getArguments().getString("classroomName");
        String dateAssigned = getArguments().getString("dateAssigned");
        String articleTitle = getArguments().getString("articleTitle");

        TextView instructionsView = (TextView) view.findViewById(R.id.instructions_text);
        TextView teacherView = (TextView) view.findViewById(R.id.instructions_teacher);
        TextView dateView = (TextView) view.findViewById(R.id.instructions_date);
        TextView articleTitleView = (TextView) view.findViewById(R.id.instructions_article);
        TextView classroomView = (TextView) view.findViewById(R.id.class_name);

        instructionsView.setText(instructions);
        teacherView.setText(teacher);
        dateView.setText(dateAssigned);
        articleTitleView.setText(articleTitle);
        classroomView.setText(classroom);

        Button button = (Button) view.findViewById(R.id.dismiss_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Done in onResume because the dialog window exists by then; the width fills the screen
        // and the height wraps the content.
        ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
        Float screenHeight = Float.valueOf(String.valueOf(getContext().getResources().getDisplayMetrics().heightPixels));
        Float dialogHeight = Float.valueOf("1.2");
        Log.i("ParamsHeight", String.valueOf(Math.round(screenHeight / dialogHeight)));
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setLayout(params.width, params.height);
    }
}
