/*
 * Shows a list of Assessment records in a RecyclerView and, when a row is tapped, fetches that
 * assessment's HTML by its identifier and swaps a WebviewAssessmentFragment into the
 * selectedTabFrame container. onCreateViewHolder inflates one row layout, onBindViewHolder copies
 * seven fields into the row and attaches the tap handler, and FatchIdentifierdata runs the network
 * call. The list, fragment manager and auth token are set once at construction and shared by every
 * row.
 */
package com.solvitra.truemobilehealth.Screenings;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.solvitra.truemobilehealth.MainApplication;
import com.solvitra.truemobilehealth.R;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AssessmentAdapter extends RecyclerView.Adapter<AssessmentAdapter.ViewHolder> {
    /**
     * Held by reference and read by position on every bind, so changes to this list show only
     * after the adapter is notified.
     */
    private List<Assessment> assessment;
    private Context context;
    FragmentManager fragmentManager;
    /**
     * Sent as the first argument of the identifier request on every row tap.
     */
    String authToken;
    public AssessmentAdapter(Context context, List<Assessment> assessment, FragmentManager fragmentManager, String authToken) {
        this.context = context;
        this.assessment = assessment;
        this.fragmentManager = fragmentManager;
        this.authToken = authToken;
    }

    @NonNull
    @Override
    public AssessmentAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.assessmentdatalist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AssessmentAdapter.ViewHolder holder, int position) {
        int id = assessment.get(position).getId();
        String created_at = assessment.get(position).getCreatedAt();
        String updated_at = assessment.get(position).getUpdatedAt();
        String title = assessment.get(position).getTitle();
        String description = assessment.get(position).getDescription();
        int position_value = assessment.get(position).getPosition();
        String identifier = assessment.get(position).getIdentifier();

        holder.setData(id,created_at,updated_at,title,description,position_value,identifier);
        // A new listener is set on each bind, replacing the one from the row's previous item, so a
        // recycled row fetches for the item it now shows.
        holder.assess_linearlayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FatchIdentifierdata(authToken, identifier, title);
            }
        });
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        private TextView id, created_at, updated_at,title,description,position, identifier;
        private LinearLayout assess_linearlayout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            id = itemView.findViewById(R.id.assessment_id);
            created_at = itemView.findViewById(R.id.created_at);
            updated_at = itemView.findViewById(R.id.updated_at);
            title = itemView.findViewById(R.id.title);
            description = itemView.findViewById(R.id.description);
            position = itemView.findViewById(R.id.position);
            identifier = itemView.findViewById(R.id.identifier);
            assess_linearlayout = itemView.findViewById(R.id.assess_linearlayout);
        }

        /**
         * Numbers are turned into text by concatenation, e.g. id 7 becomes "7"; passing an int
         * straight to setText would be read as a string resource id.
         */
        private void setData(int id,String created_at, String updated_at,String title,String description, int position,String identifier) {

            this.id.setText("" + id);
            this.created_at.setText(created_at);
            this.updated_at.setText(updated_at);
            this.title.setText(title);
            this.description.setText(description);
            this.position.setText(""+ position);
            this.identifier.setText(identifier);
        }
    }

    /**
     * The request is asynchronous, so the fragment swap happens only after the server answers.
     */
    private void FatchIdentifierdata(String authToken, String identifier, String title) {
        MainApplication.tenantApi.getAssessmentidentifier(authToken, identifier)
                .enqueue(new Callback<WebIdentifierResponse>() {
                    @Override
                    public void onResponse(Call<WebIdentifierResponse> call, Response<WebIdentifierResponse> response) {
                        Log.d("ScreeningModela", "" + new Gson().toJson(response.body()).toString());


                        // Only a 200 status opens the page; any other code, or a failure, leaves
                        // the list on screen.
                        if (response.code() == 200) {
                            Bundle bundle=new Bundle();
                            // The HTML goes under "name" and the row title under "title";
                            // WebviewAssessmentFragment reads both keys back in onCreateView.
                            bundle.putString("name",response.body().getHtml());
                            bundle.putString("title",title);
                            WebviewAssessmentFragment webviewAssessmentFragment= new WebviewAssessmentFragment();
                            webviewAssessmentFragment.setArguments(bundle);

                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.replace(R.id.selectedTabFrame, webviewAssessmentFragment);
                            // The back stack entry lets Back return to the list;
                            // commitAllowingStateLoss lets the commit run even if the answer
                            // arrives after the activity saved its state.
                            transaction.addToBackStack(null);
                            transaction.commitAllowingStateLoss();
                        }
                    }

                    @Override
                    public void onFailure(Call<WebIdentifierResponse> call, Throwable t) {

                    }
                });
    }


    @Override
    public int getItemCount() {
        return assessment.size();
    }
}
