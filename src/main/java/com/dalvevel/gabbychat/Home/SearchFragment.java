/*
 * Shows a four-column grid of users read from a Firebase "search" index, where each path is
 * search/place/sex/age group. When the view is created it binds the widgets, attaches listeners,
 * then reads the current user's "profile_user" record once to pick their city, the opposite sex
 * and their age group for the first listing. Later listings come from filters the user picks in
 * the location picker and the sex and age dialogs. Those choices are stored only as the text of
 * three TextViews, which the search button reads back as path segments, so each label doubles as a
 * database key. Every listing replaces the current FirebaseRecyclerAdapter after cleaning it up.
 * Each row looks up its own name, online icon and photo by the row's key.
 */
package com.dalvevel.gabbychat.Home;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.MyProfile.ProfileActivity;
import com.dalvevel.gabbychat.R;
import com.dalvevel.gabbychat.Users.UserProfileActivity;
import com.dalvevel.gabbychat.Users.UsersSearch;
import com.dalvevel.gabbychat.Utils.DialogUtils;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.hbb20.CountryCodePicker;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

public class SearchFragment extends Fragment {

    private GridLayout gridLayout;
    private LinearLayout lySearchCompletProfile;
    private RecyclerView rcvSearchUsers;
    private RadioButton rbWoman, rbman;
    private Button btnOKDSex, btnOKAge;
    private TextView tvCountryAndCitySearch, tvGotoEditProfileSearch;
    private TextView tvSexSearch, tvAgeSearch;
    private CountryCodePicker imgvAddLocationSearch;
    private ImageView imgvSexSearch, imgAgeSearch, btnSearchPrinciple;

    /**
     * Root references are set in widgets(), while dbrefSearchCurrentCity is built per listing from
     * the profile's city, opposite sex and age group.
     */
    private DatabaseReference userdatabseRef, dbrefSearchCurrentCity, profileUserdatabseRef;
    private FirebaseAuth mAuth;
    private String current_user_id;
    /**
     * Age-group label derived from the current user's own age in getAllusersFirebase(), for
     * example "26-35", and used as the last path segment of the first listing.
     */
    private String ageSearchparty;
    private GridLayoutManager mLayoutManager;
    private View view, mViewInflateSex, mViewInflateAge;
    private dbClassFirebase classFirebase;
    /**
     * The one live listing adapter. Each new listing cleans up the previous one before replacing
     * it, and onDestroyView cleans up the last, so only one set of Firebase listeners is attached.
     */
    private FirebaseRecyclerAdapter<UsersSearch, userSearchViewHolder> userSearchRecyclerAdapte;
    private static int PLACE_PICKER_REQUEST = 10;
    private Button btn1825, btn1417, btn2635, btn3645, btn46;
    private int valueFive;
    /**
     * Text of the last age button tapped. It is a field, so it survives from one opening of the
     * age dialog to the next, while the buttons are re-inflated each time.
     */
    private String valueAge, age;
    private Button btnAddPhoto;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The inflated root is kept in a field because widgets() looks up every view through it.
        view = inflater.inflate(R.layout.fragment_search, container, false);

        // widgets() must run first, since onClickEvent() and getAllusersFirebase() use the views
        // and database references it assigns.
        widgets();
        onClickEvent();
        getAllusersFirebase();

        return view;
    }


    private void widgets() {

        rcvSearchUsers = (RecyclerView) view.findViewById(R.id.rcSearchUsers);
        // Row changes never resize the RecyclerView itself, so it can skip a full relayout when
        // the adapter updates.
        rcvSearchUsers.setHasFixedSize(true);
        // Four columns laid out top to bottom, with no reversed order.
        mLayoutManager = new GridLayoutManager(getActivity(), 4, RecyclerView.VERTICAL, false);
        rcvSearchUsers.setLayoutManager(mLayoutManager);

        lySearchCompletProfile = (LinearLayout) view.findViewById(R.id.lySearchCompleteProfiel);

        imgvAddLocationSearch = (CountryCodePicker) view.findViewById(R.id.imgvAddlocationSearch);
        imgvSexSearch = (ImageView) view.findViewById(R.id.imgvSexSearch);
        imgAgeSearch = (ImageView) view.findViewById(R.id.imgvAgeSearch);
        btnSearchPrinciple = (ImageView) view.findViewById(R.id.imgvSearchUsers);

        tvCountryAndCitySearch = (TextView) view.findViewById(R.id.tvAddLocationSearch);
        tvSexSearch = (TextView) view.findViewById(R.id.tvSexSearch);
        tvAgeSearch = (TextView) view.findViewById(R.id.tvAgeSearch);
        tvGotoEditProfileSearch = (TextView) view.findViewById(R.id.tvGotoEditProfileSearch);

        mAuth = FirebaseAuth.getInstance();
        // A signed-in user is required before this view is created, since getUid() is called on
        // getCurrentUser() without a null check.
        current_user_id = mAuth.getCurrentUser().getUid();
        profileUserdatabseRef = FirebaseDatabase.getInstance().getReference().child("profile_user");
        userdatabseRef = FirebaseDatabase.getInstance().getReference().child("users");

        // Starts the location label with the picker's current country, so the location check in
        // the search button normally passes without the user touching the picker.
        tvCountryAndCitySearch.setText(imgvAddLocationSearch.getSelectedCountryName());
    }


    private void onClickEvent() {

        tvGotoEditProfileSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                startActivity(intent);
            }
        });


        imgvAddLocationSearch.setOnCountryChangeListener(new CountryCodePicker.OnCountryChangeListener() {
            @Override
            public void onCountrySelected() {
                // Any change of country in the picker copies its name into the location label that
                // searchByFull() later reads.
                addLocationSearch();
            }
        });

        imgvSexSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogSex();
            }
        });
        imgAgeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                customDialogAge();
            }
        });

        btnSearchPrinciple.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The three labels are shown before the checks, so the user can see which filters
                // are set even when the search is refused.
                tvCountryAndCitySearch.setVisibility(View.VISIBLE);
                tvSexSearch.setVisibility(View.VISIBLE);
                tvAgeSearch.setVisibility(View.VISIBLE);

                if (tvSexSearch.getText().toString().equals("Sex")) {
                    Snackbar.make(btnSearchPrinciple, getResources().getString(R.string.snack_diidnot_gender), Snackbar.LENGTH_LONG).show();
                } else if (tvAgeSearch.getText().toString().equals("Age")) {
                    Snackbar.make(btnSearchPrinciple, getResources().getString(R.string.snack_diidnot_age), Snackbar.LENGTH_LONG).show();
                } else if (tvCountryAndCitySearch.getText().toString().equals("City-Country")) {
                    Snackbar.make(btnSearchPrinciple, getResources().getString(R.string.snack_diidnot_city), Snackbar.LENGTH_LONG).show();
                } else {
                    searchByFull();
                }
            }
        });

    }

    private void addLocationSearch() {

        // Only the country name is used. The label keeps the "City-Country" placeholder only if
        // the picker itself reports that name.
        String my_country_city = imgvAddLocationSearch.getSelectedCountryName();
        tvCountryAndCitySearch.setText(my_country_city);
    }

    //choise sex for search
    private void customDialogSex() {

        mViewInflateSex = getLayoutInflater().inflate(R.layout.custom_dialog_search_sex, null);

        btnOKDSex = (Button) mViewInflateSex.findViewById(R.id.btnOKSearchSex);
        rbman = (RadioButton) mViewInflateSex.findViewById(R.id.rbMenSearch);
        rbWoman = (RadioButton) mViewInflateSex.findViewById(R.id.rbWomanSearch);

        // A new dialog and a new view are built on each tap, so the radio buttons start in their
        // layout's default state every time.
        AlertDialog alertDialog = DialogUtils.CustomAlertDialog(mViewInflateSex, getActivity()).create();
        // The transparent window background lets the custom layout's own shape show instead of the
        // default dialog frame.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(true);
        alertDialog.show();

        btnOKDSex.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                tvSexSearch.setVisibility(View.VISIBLE);

                // Only the man button is tested, so pressing OK with neither button checked
                // records "Woman".
                if (rbman.isChecked()) {
                    tvSexSearch.setText("Man");
                } else {
                    tvSexSearch.setText("Woman");
                }

                alertDialog.dismiss();
            }
        });
    }

    //choise age for search
    private void customDialogAge() {

        // The age buttons are found in this freshly inflated view, so their highlight resets on
        // each opening while valueAge keeps the earlier pick.
        mViewInflateAge = getLayoutInflater().inflate(R.layout.custom_dialog_search_age, null);
        btnOKAge = (Button) mViewInflateAge.findViewById(R.id.btnOKSearchAge);
        btn1825 = (Button) mViewInflateAge.findViewById(R.id.btn1825);
        btn2635 = (Button) mViewInflateAge.findViewById(R.id.btn2635);
        btn3645 = (Button) mViewInflateAge.findViewById(R.id.btn3645);
        btn46 = (Button) mViewInflateAge.findViewById(R.id.btn46);
        btn1417 = (Button) mViewInflateAge.findViewById(R.id.btn1417);

        AlertDialog alertDialog = DialogUtils.CustomAlertDialog(mViewInflateAge, getActivity()).create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.setCancelable(true);
        alertDialog.show();

        btnOKAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                tvAgeSearch.setVisibility(View.VISIBLE);
                // Copies whatever valueAge holds at this moment. If OK is pressed before any age
                // button in this or an earlier opening, the label gets that unset value and no
                // longer reads "Age".
                tvAgeSearch.setText(valueAge);
                alertDialog.dismiss();
            }
        });
        btn1417.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The button's own visible text becomes the filter value and later a path segment
                // under "search", so these labels must match the node names there.
                valueAge = btn1417.getText().toString();
                // Each age button follows the same pattern: mark itself green and put the border
                // drawable back on the other four, so only one button looks selected.
                btn1417.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                btn1825.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn3645.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn2635.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn46.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
            }
        });
        btn46.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                valueAge = btn46.getText().toString();
                btn46.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                btn1825.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn3645.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn2635.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn1417.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
            }
        });
        btn3645.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                valueAge = btn3645.getText().toString();
                btn3645.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                btn1825.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn46.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn2635.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn1417.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
            }
        });
        btn2635.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                valueAge = btn2635.getText().toString();
                btn2635.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                btn3645.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn1825.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn46.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn1417.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
            }
        });

        btn1825.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                valueAge = btn1825.getText().toString();
                btn1825.setBackgroundColor(getResources().getColor(R.color.colorGreen));
                btn2635.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn3645.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn46.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
                btn1417.setBackground(getResources().getDrawable(R.drawable.border_foor_black_white));
            }
        });
    }

    //keep users and profiles synced locally
    @Override
    public void onStart() {
        // Runs after onCreateView in the fragment lifecycle, so syncing is requested on each
        // start, not once per view.
        super.onStart();

        classFirebase = new dbClassFirebase();
        // keepSynced(true) asks the Firebase client to keep these locations cached and up to date
        // locally, so the per-row reads on "users" and "profile_user" can be served from the local
        // copy.
        classFirebase.getDbRefUSers().keepSynced(true);
        classFirebase.getDbrefProfile().keepSynced(true);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The adapter is created inside an async callback, so it may still be null here if the
        // profile read never finished.
        if (userSearchRecyclerAdapte != null) {
            // cleanup() removes the adapter's listener on its query, so the adapter stops
            // receiving data for a view that is gone.
            userSearchRecyclerAdapte.cleanup();
        }
    }

    //get users of the opposite sex in the same place and age group and display them
    private void getAllusersFirebase() {

        // Read once, not observed, so later edits to the user's own profile do not rebuild the
        // first listing until the view is created again.
        profileUserdatabseRef.child(current_user_id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                // String.valueOf turns a missing child into the text "null", so every field read
                // here is a non-null string.
                String userListCity = String.valueOf(dataSnapshot.child("liveIn").getValue());
                String mysex = String.valueOf(dataSnapshot.child("sex").getValue());
                // The listing shows the opposite sex, and any stored sex other than "Man" counts
                // as a woman's. For example, "Man" searches "Woman", while "Woman" or a missing
                // value searches "Man".
                String userListSex = "Man";
                if (mysex.equals("Man")) {
                    userListSex = "Woman";
                }
                String userListAge = String.valueOf(dataSnapshot.child("age").getValue());

                // "City-Country" as the stored place means the profile is incomplete. In that case
                // the prompt to finish it is shown and no adapter is attached, so the grid stays
                // empty.
                if (userListCity.equals("City-Country")) {
                    lySearchCompletProfile.setVisibility(View.VISIBLE);
                } else {
                    lySearchCompletProfile.setVisibility(View.GONE);
                    // Only the first space-separated word of the age is used, and it must be an
                    // integer or parseInt throws. For example, "30 years" becomes "30".
                    String[] separated = userListAge.split(" ");
                    userListAge = separated[0];
                    // Groups are checked from youngest up, and every integer falls in exactly one
                    // branch. For example, 17 gives "13-18", 25 gives "18-25", 26 gives "26-35"
                    // and 46 gives "+46".
                    if (Integer.parseInt(userListAge) < 18) {
                        ageSearchparty = "13-18";
                    } else if (Integer.parseInt(userListAge) >= 18 && Integer.parseInt(userListAge) <= 25) {
                        ageSearchparty = "18-25";
                    } else if (Integer.parseInt(userListAge) >= 26 && Integer.parseInt(userListAge) <= 35) {
                        ageSearchparty = "26-35";
                    } else if (Integer.parseInt(userListAge) >= 36 && Integer.parseInt(userListAge) <= 45) {
                        ageSearchparty = "36-45";
                    } else if (Integer.parseInt(userListAge) >= 46) {
                        ageSearchparty = "+46";
                    }

                    // Builds a path like search/Peru/Woman/26-35 for a 30-year-old man whose
                    // profile city is Peru.
                    dbrefSearchCurrentCity = FirebaseDatabase.getInstance().getReference().child("search").child(userListCity).child(userListSex).child(ageSearchparty);
                    // Sorts the group's entries by their "number" child, so the grid follows that
                    // field instead of key order.
                    Query userlistslistquery = dbrefSearchCurrentCity.orderByChild("number");
                    firebaseRecyclerview(userlistslistquery);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    //update recycler of users
    private void firebaseRecyclerview(Query userlistslistquery) {

        // The adapter binds each child of the query by its key. The key is the user id, which is
        // used to look up the username, online state and photo, read once per bind.
        if (userSearchRecyclerAdapte != null) {
            userSearchRecyclerAdapte.cleanup();
        }
        userSearchRecyclerAdapte = new FirebaseRecyclerAdapter<UsersSearch, userSearchViewHolder>(

                UsersSearch.class,
                R.layout.layout_pack_user_search,
                userSearchViewHolder.class,

                userlistslistquery

        ) {
            // Runs each time a row is bound, including when a recycled holder is reused for
            // another position.
            @Override
            protected void populateViewHolder(final userSearchViewHolder viewHolder, UsersSearch model, final int position) {
                //get key user to set username
                String user_id = getRef(position).getKey();

                //set username user
                userdatabseRef.child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String username =  String.valueOf(dataSnapshot.child("username").getValue());
                        String onlinUser = String.valueOf(dataSnapshot.child("online").getValue());
                        String onlineUserKilled = String.valueOf(dataSnapshot.child("onlineKilled").getValue());
                        String stringUserAppState =  String.valueOf(dataSnapshot.child("app_state").getValue());


                        // Both lookups are asynchronous, so the name, icon and photo appear only
                        // after their own reads finish.
                        viewHolder.setusername(username);
                        viewHolder.setimgvOnline(onlinUser, onlineUserKilled, stringUserAppState);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                //get key user to set photo profile
                profileUserdatabseRef.child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        final String photoUser = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        viewHolder.setUserImage(photoUser, getContext(), sex);


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                final String userIDvisit = getRef(position).getKey();

                // Tapping one's own tile opens the editable profile, while any other tile opens
                // the visitor profile with that user's id.
                if (userIDvisit.equals(current_user_id)) {
                    viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            startActivity(intent);

                        }
                    });
                } else {
                    clickAndSetIdUser(viewHolder, userIDvisit);
                }
            }
        };

        rcvSearchUsers.setAdapter(userSearchRecyclerAdapte);
    }


    //search by param users
    private void searchByFull() {

        // The path is built from the three filter labels as they read on screen. For example,
        // "Peru", "Woman" and "18-25" read search/Peru/Woman/18-25. A label that does not match a
        // node name gives an empty grid.
        DatabaseReference databaseReferenceSearchByFull = FirebaseDatabase.getInstance().getReference().child("search")
                .child(tvCountryAndCitySearch.getText().toString()).child(tvSexSearch.getText().toString())
                .child(tvAgeSearch.getText().toString());

        // The previous listing's listener is removed before the adapter is replaced, the same
        // order firebaseRecyclerview() follows.
        if (userSearchRecyclerAdapte != null) {
            userSearchRecyclerAdapte.cleanup();
        }
        // Unlike the first listing, the reference is passed without orderByChild, so rows come in
        // Firebase key order.
        userSearchRecyclerAdapte = new FirebaseRecyclerAdapter<UsersSearch, userSearchViewHolder>(

                UsersSearch.class,
                R.layout.layout_pack_user_search,
                userSearchViewHolder.class,

                databaseReferenceSearchByFull

        ) {
            @Override
            protected void populateViewHolder(userSearchViewHolder viewHolder, UsersSearch model, int position) {
                // Row binding works the same as in firebaseRecyclerview(): the child key is the
                // user id that keys both lookups.
                String user_id = getRef(position).getKey();

                userdatabseRef.child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String username = String.valueOf(dataSnapshot.child("username").getValue());
                        String onlinUser = String.valueOf(dataSnapshot.child("online").getValue());
                        String onlineUserKilled = String.valueOf(dataSnapshot.child("onlineKilled").getValue());
                        String stringUserAppState =  String.valueOf(dataSnapshot.child("app_state").getValue());

                        viewHolder.setusername(username);
                        viewHolder.setimgvOnline(onlinUser, onlineUserKilled, stringUserAppState);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                profileUserdatabseRef.child(user_id).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {

                        String photoUser = String.valueOf(dataSnapshot.child("thumbPhotoProfile").getValue());
                        String sex = String.valueOf(dataSnapshot.child("sex").getValue());
                        viewHolder.setUserImage(photoUser, getContext(), sex);

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

                // The same key as user_id, kept final so the click listeners can capture it.
                final String userIDvisit = getRef(position).getKey();

                if(userIDvisit.equals(current_user_id)){
                    viewHolder.mView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), ProfileActivity.class);
                            startActivity(intent);

                        }
                    });
                }else{
                    clickAndSetIdUser(viewHolder, userIDvisit);
                }
            }

        };

        rcvSearchUsers.setAdapter(userSearchRecyclerAdapte);

    }

    //set value for user visit
    private void clickAndSetIdUser(userSearchViewHolder viewHolder, final String userIDvisit) {
        viewHolder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UserProfileActivity.class);
                intent.putExtra("from_user_id", userIDvisit);
                startActivity(intent);
            }
        });
    }

    //view holder for search results
    public static class userSearchViewHolder extends RecyclerView.ViewHolder {

        /**
         * Root of the row layout. Child views are looked up through it on each bind, and the click
         * listeners are set on it.
         */
        View mView;
        TextView tvUsername;
        ImageView imgvOnline;

        public userSearchViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
        }

        public void setusername(String username) {

            // The TextView is looked up again on every call instead of being cached in the
            // constructor.
            tvUsername = (TextView) mView.findViewById(R.id.tvUsernameSearch);
            tvUsername.setText(username);

        }

        public void setUserImage(final String photoUser, Context context, String sex) {

            // The placeholder of the matching sex shows while a load is running or after both
            // loads fail.
            final CircleImageView thumbProfileImageCIM = (CircleImageView) mView.findViewById(R.id.civUserSearch);

            // Photos are tried from Picasso's cache first (NetworkPolicy.OFFLINE), then from the
            // network. A photo of "none" shows the default picture of the sex. If the sex is
            // neither value, the image is left as it is, which may be a stale image from a
            // recycled row.
            if (sex.equals("Man") && !photoUser.equals("none")) {
                Picasso.get()
                        .load(photoUser)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.man_defaultphoto)
                        .into(thumbProfileImageCIM, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get()
                                        .load(photoUser)
                                        .placeholder(R.mipmap.man_defaultphoto)
                                        .into(thumbProfileImageCIM);
                            }
                        });
            } else if (sex.equals("Woman") && !photoUser.equals("none")) {
                Picasso.get()
                        .load(photoUser)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .placeholder(R.mipmap.woman_defaultphoto)
                        .into(thumbProfileImageCIM, new Callback() {
                            @Override
                            public void onSuccess() {

                            }

                            @Override
                            public void onError(Exception e) {
                                Picasso.get()
                                        .load(photoUser)
                                        .placeholder(R.mipmap.woman_defaultphoto)
                                        .into(thumbProfileImageCIM);
                            }
                        });
            } else if (sex.equals("Man")) {
                thumbProfileImageCIM.setImageResource(R.mipmap.man_defaultphoto);
            } else if (sex.equals("Woman")) {
                thumbProfileImageCIM.setImageResource(R.mipmap.woman_defaultphoto);
            }

        }

        public void setimgvOnline(String onlinUser, String onlineUserKilled, String stringUserAppState) {

            // Made visible on every bind, so every row that finishes its "users" read shows a
            // status icon.
            imgvOnline = (ImageView) itemView.findViewById(R.id.imageViewOnline);
            imgvOnline.setVisibility(View.VISIBLE);

            // Only the exact text "true" counts as online. A missing child reads as "null" and
            // shows the stop icon.
            if (onlinUser.equals("true")) {
                imgvOnline.setImageResource(R.drawable.ic_onlines);
            } else {
                imgvOnline.setImageResource(R.drawable.ic_stop);
            }

            // The killed state is checked last and overrides both earlier icons. For example,
            // online "true" with app_state "killed" shows the killed icon.
            if (onlineUserKilled.equals("true") || stringUserAppState.equals("killed") ) {
                imgvOnline.setImageResource(R.drawable.ic_killed_app);
            }

        }

    }

}
