/*
 * Shows a list of student keys as rows, each with a button that marks that student active in the
 * database. getView fills a row from the list and wires its button to write true to that student's
 * "active" child under the environment's students path. On a successful write the button reads
 * "Allowed", turns silver and is disabled.
 */
package com.bridebex.kpsapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;

public class StudentListAdapter extends BaseAdapter implements ListAdapter{

    /**
     * References are built once per adapter from the default database instance; each entry of the
     * list names a child of the students path under the current environment key.
     */
    private DatabaseReference mRootRef = FirebaseDatabase.getInstance().getReference(),
            mEnvRef = mRootRef.child(State.ENVIRONMENT),
            mStudentsRef = mEnvRef.child("students");
    /**
     * The empty starting list is replaced in the constructor; each entry is both the shown text
     * and the database key.
     */
    private ArrayList<String> list = new ArrayList<>();
    private Context context;

    public StudentListAdapter(ArrayList<String> eList, Context ctx) {
        // The caller's list is kept by reference, not copied, so later changes to it show up on
        // the next getCount and getView calls.
        list = eList;
        context = ctx;
    }

    @Override
    public int getCount() {
        // Row count follows the list's current size, e.g. three keys give three rows.
        return list.size();
    }

    @Override
    public Object getItem(int pos) {
        return list.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup parent) {

        if (view == null) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row skips inflation; its name text, button state and click listener are
            // rebound below for the current position.
            view = layoutInflater.inflate(R.layout.row_layout, null);
        }

        TextView textView = view.findViewById(R.id.student_list_name);
        textView.setText(list.get(pos));

        final Button allowBtn = view.findViewById(R.id.student_list_btn);
        // Text, tint and enabled state are reset on every bind because a recycled view may still
        // show "Allowed" from another position.
        allowBtn.setText("Allow");
        allowBtn.setBackgroundTintList(null);
        allowBtn.setEnabled(true);
        allowBtn.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                // The key is read from the list when the button is clicked, not when the row is
                // bound; clicking row 2 writes true to students/<list.get(2)>/active.
                mStudentsRef
                        .child(list.get(pos))
                        .child("active")
                        .setValue(true)
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(@NonNull Task<Void> task) {
                                // Runs once the write finishes; a failed write leaves the row as it is.
                                if (!task.isSuccessful()) {
                                    Toast.makeText(context, "Failed to allow: " + list.get(pos), Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                Toast.makeText(context, "Allowed: " + list.get(pos), Toast.LENGTH_SHORT).show();
                                allowBtn.setText("Allowed");
                                // The silver tint and disabled state last only until the row is
                                // bound again, which resets them to "Allow".
                                allowBtn.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.colorSilver)));
                                allowBtn.setEnabled(false);
                            }
                        });
            }
        });

        return view;
    }
}
