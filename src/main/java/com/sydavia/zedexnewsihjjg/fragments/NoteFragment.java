/*
 * Keeps one free-text note in the default shared preferences under the key "note". onCreateView
 * fills the EditText from the stored value, or an empty string when nothing was saved yet, and
 * hides the host activity's loading spinner; this casts the activity to MainActivity. save()
 * writes the current text back. save() reads mNote, which is only set in onCreateView, so it must
 * not be called before the view exists.
 */
package com.sydavia.zedexnewsihjjg.fragments;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.sydavia.zedexnewsihjjg.MainActivity;
import com.sydavia.zedexnewsihjjg.R;

/**
 * The user's note. save() keeps it in the preferences, and it is shown again when the screen reopens.
 */
public class NoteFragment extends Fragment {
    public static final String TAG = "NoteFragment";
    private static final String PREF_NOTE = "note";
    private EditText mNote;

    public static NoteFragment newInstance() {
        return new NoteFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu is never called, and the note menu
        // would not be added to the host's menu.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getActivity().setTitle(getString(R.string.title_notes));
        View view = inflater.inflate(R.layout.fragment_note, container, false);
        mNote = view.findViewById(R.id.note);
        // The note is read every time the view is built, so text stored by save() reappears
        // whenever the screen is opened again.
        mNote.setText(PreferenceManager.getDefaultSharedPreferences(getContext()).getString(PREF_NOTE, ""));
        ((MainActivity) getActivity()).hideLoading();
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_note, menu);
    }

    public void save() {
        // commit() writes synchronously, so a new activity that reads the preferences right after
        // this returns already sees the note.
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit()
                .putString(PREF_NOTE, mNote.getText().toString()).commit();
    }
}
