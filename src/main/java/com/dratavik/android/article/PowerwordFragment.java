/*
 * Shows one power word and its definition, both read from the fragment arguments, with a speaker
 * icon that asks the host activity to read the definition aloud or stop. The host must implement
 * OnPowerwordListener; onAttach casts it, and the click handler calls it. The arguments also carry
 * the word's offset and end, which this fragment does not read.
 */
package com.dratavik.android.article;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratavik.android.R;
import com.dratavik.android.provider.ArticleWord;
import com.dratavik.android.util.FontManager;

public class PowerwordFragment extends Fragment {
    private final static String TAG = PowerwordFragment.class.getSimpleName();

    TextView tts_ready;

    private String word;
    private String definition;

    public interface OnPowerwordListener {
        void OnSpeakDefinition(String word, String definition);
        void OnSpeakStop();
    }

    /**
     * Host activity, set in onAttach and called from the speaker click handler.
     */
    private OnPowerwordListener mCallback;

    public PowerwordFragment() {
        // Required empty public constructor
    }

    /**
     * articleWord must be non-null, since its fields are read directly.
     */
    public static PowerwordFragment newInstance(ArticleWord articleWord) {
        PowerwordFragment fragment = new PowerwordFragment();
        Bundle args = new Bundle();
        args.putInt("offset", articleWord.offset);
        args.putInt("end", articleWord.end);
        args.putString("word", articleWord.word);
        args.putString("definition", articleWord.definition);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, word and definition stay null and both text views are left empty.
        if (getArguments() != null) {
            word = getArguments().getString("word");
            definition = getArguments().getString("definition");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"---------- onCreateView");
        View view = inflater.inflate(R.layout.definition_fragment, container, false);
        TextView write_word = (TextView) view.findViewById(R.id.powerword_word);
        TextView write_definition = (TextView) view.findViewById(R.id.powerword_definition);

        write_word.setText(word);
        write_definition.setText(definition);

        final TextView tts = (TextView) view.findViewById(R.id.powerword_tts);
        // The tag carries the word so that code holding only the view can tell which word it
        // speaks.
        tts.setTag(word);
        // Font Awesome is applied so the volume strings render as icons rather than text.
        tts.setTypeface(FontManager.getTypeface(getContext(), "fonts/fontawesome-webfont.ttf"));
        tts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click tts");

                CharSequence icon = tts.getText();

                // The current icon is the toggle state: if volume is off, speech is requested and
                // the icon switches to volume up; otherwise stop is requested and this branch
                // leaves the icon unchanged.
                if(icon.equals(getString(R.string.fa_volume_off))) {
                    mCallback.OnSpeakDefinition(word, definition);
                    tts.setText(getString(R.string.fa_volume_up));
                } else {
                    mCallback.OnSpeakStop();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Casting the host fails here if it does not implement OnPowerwordListener, and the
            // new message names the host.
            mCallback = (OnPowerwordListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnPowerwordListener");
        }
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
