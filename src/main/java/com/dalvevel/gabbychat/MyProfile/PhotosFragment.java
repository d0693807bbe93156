/*
 * Shows the signed-in user's pictures in a three-column grid and starts the flows that add a new
 * one. onCreateView runs widgets, onClickEvent and firebaseRecycler in that order. widgets
 * resolves the user and the "users" reference, and firebaseRecycler narrows that reference to the
 * user's "images" list, which a FirebaseRecyclerAdapter binds row by row. The add button asks for
 * storage read permission, opens a gallery chooser, sends the pick through the image cropper and
 * then on to AddPicActivity. The camera icon asks for camera permission and sends a capture
 * straight to AddPicActivity. Permission answers come back through onRequestPermissionsResult, and
 * every picked, cropped or captured image comes back through onActivityResult.
 */
package com.dalvevel.gabbychat.MyProfile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalvevel.gabbychat.Firebase.dbClassFirebase;
import com.dalvevel.gabbychat.Models.myPictures;
import com.dalvevel.gabbychat.R;
import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.theartofdev.edmodo.cropper.CropImage;

public class PhotosFragment extends Fragment {

    private ImageView imgvAddSelfieCam;
    
    private dbClassFirebase classFirebase;
    private FirebaseUser user;
    private String userID;
    private DatabaseReference dbRefUser, dbMyImagestListID;
    private ImageView btnAddPhoto;
    private View view;
    /**
     * Request code for the camera capture; the gallery chooser uses ProfileActivity.GALLERY_PICK,
     * so the two codes must stay different for onActivityResult to tell them apart.
     */
    private int CAMERA_REQUEST = 2;
    /**
     * Permission request codes are 100 here for the camera and 200 below for storage reads.
     * onRequestPermissionsResult branches on them, so the two must stay distinct.
     */
    private static final int MY_CAMERA_PERMISSION_CODE = 100;
    private int MY_CAMERA_PERMISSION_CODE_Exter = 200;
    private GridView gridViewPhoto;
    private RecyclerView recyclerViewMyImgs;
    private GridLayoutManager mLayoutManager;
    /**
     * Listens to the user's "images" list and inflates one layout_myimages row, held by a
     * myImagesViewHolder, for each entry.
     */
    private FirebaseRecyclerAdapter<myPictures, myImagesViewHolder> firebaseRecyclerAdapter;


    public PhotosFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
         view =  inflater.inflate(R.layout.fragment_photos, container, false);
         // The order matters here. firebaseRecycler appends the user ID and "images" to dbRefUser,
         // so widgets must reset that field to the plain "users" node first. Because widgets
         // rebuilds it for each new view, a recreated view does not nest the path twice.
         widgets();
         onClickEvent();
         firebaseRecycler();
         return view;
    }

    private void widgets(){
        classFirebase = new dbClassFirebase();
        user = FirebaseAuth.getInstance().getCurrentUser();
        // This assumes someone is signed in: getCurrentUser returns null when no one is, and the
        // user ID is needed to build the images path.
        userID = user.getUid();
        dbRefUser = FirebaseDatabase.getInstance().getReference().child("users");
        btnAddPhoto = view.findViewById(R.id.btnAddPhoto);
        imgvAddSelfieCam = view.findViewById(R.id.imgvAddSelfieCam);
        recyclerViewMyImgs = view.findViewById(R.id.rvMyImages);
        recyclerViewMyImgs.setHasFixedSize(true);
        // The grid has three columns, scrolls vertically and is not laid out in reverse.
        mLayoutManager = new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL,
                false);
        recyclerViewMyImgs.setLayoutManager(mLayoutManager);
    }

    private void onClickEvent(){
        btnAddPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readExterStoragePermission();
            }
        });

        imgvAddSelfieCam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                readPermCamera();
            }
        });
    }


    /**
     * When the camera permission is already held, the capture starts at once. Otherwise only the
     * request is made, and the capture starts from onRequestPermissionsResult if the user grants
     * it.
     */
    private void readPermCamera(){

        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {
                    Manifest.permission.CAMERA}, MY_CAMERA_PERMISSION_CODE);

        }
        else {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(cameraIntent, CAMERA_REQUEST);
        }

    }

    /**
     * Follows the same pattern as readPermCamera, but for READ_EXTERNAL_STORAGE. With the
     * permission it opens an ACTION_GET_CONTENT chooser for any image type under
     * ProfileActivity.GALLERY_PICK; without it, the answer is handled in
     * onRequestPermissionsResult.
     */
    private void readExterStoragePermission(){
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED) {

            requestPermissions(new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE}, MY_CAMERA_PERMISSION_CODE_Exter);
        }
        else {
            Intent galleryIntent = new Intent();
            galleryIntent.setType("image/*");
            galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_gallery)), ProfileActivity.GALLERY_PICK);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MY_CAMERA_PERMISSION_CODE)
        {
            // grantResults can be empty when the request is interrupted, so the length is checked
            // before the first entry is read. Only one permission was asked for, so index 0 holds
            // its answer.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Toast.makeText(getActivity(), R.string.camera_perm_granted, Toast.LENGTH_LONG).show();
                Intent cameraIntent = new
                        Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
            else
            {
                Toast.makeText(getActivity(),
                        R.string.camera_perms_denied, Toast.LENGTH_LONG).show();

            }
        }
        // For the storage request, a grant opens the same chooser that readExterStoragePermission
        // opens.
        if (requestCode == MY_CAMERA_PERMISSION_CODE_Exter)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                Intent galleryIntent = new Intent();
                galleryIntent.setType("image/*");
                galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(galleryIntent, getString(R.string.select_gallery)), ProfileActivity.GALLERY_PICK);


            }
        }
    }

    /**
     * Makes a tap on the row's image open PhotoPostActivity. The "myimage_click" extra carries
     * whatever string the caller passes, and firebaseRecycler passes the thumbnail value, not the
     * entry key.
     */
    private void onClickItem(myImagesViewHolder holder, String idimageclicked){
        holder.imgvMyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent img = new Intent(getActivity(), PhotoPostActivity.class);
                img.putExtra("myimage_click", idimageclicked);
                startActivity(img);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // Each time the fragment starts, it writes the text "true" (a string, not a boolean) to
        // this user's "online" child. keepSynced then keeps a current local copy of the whole
        // users node.
        classFirebase.getDbRefUSers().child( classFirebase.getUserID()).child("online").setValue("true");
        classFirebase.getDbRefUSers().keepSynced(true);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // For a gallery result, the chosen URI goes to the cropper. The cropper is started against
        // this fragment, so its answer returns here under CROP_IMAGE_ACTIVITY_REQUEST_CODE and is
        // handled by the next block.
        if (requestCode == ProfileActivity.GALLERY_PICK && resultCode == Activity.RESULT_OK) {

            Uri imageUri = data.getData();

            CropImage.activity(imageUri).start(getContext(), PhotosFragment.this);

        }
        // This block handles the cropper's answer. A cancelled crop matches neither result branch
        // and does nothing. On success, the cropped file's URI is passed to AddPicActivity as the
        // string extra "uri".
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {

            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {

                Uri resultUri = result.getUri();

                Intent addPhoto = new Intent(getActivity(), AddPicActivity.class);
                addPhoto.putExtra("uri", resultUri.toString());
                startActivity(addPhoto);

            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }
        // The camera result is sent straight to AddPicActivity without cropping. The capture is
        // started with no output URI, so a camera may hand back only a small bitmap (the "data"
        // extra) and no URI; AddPicActivity takes a URI, so such a capture is not added.
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {

            Uri imageUri = data.getData();

            Intent addPhoto = new Intent(getActivity(), AddPicActivity.class);
            addPhoto.putExtra("uri", imageUri.toString());
            startActivity(addPhoto);

        }

    }


    private void firebaseRecycler(){
        // Narrows the reference to users/<userID>/images. The same field then serves as the base
        // for each row's lookup.
        dbRefUser = dbRefUser.child(userID).child("images");

        firebaseRecyclerAdapter = new FirebaseRecyclerAdapter<myPictures, myImagesViewHolder>(
                myPictures.class, R.layout.layout_myimages, myImagesViewHolder.class, dbRefUser) {

            @Override
            protected void populateViewHolder(final myImagesViewHolder viewHolder, myPictures model, int position) {

                // This is the key of the row's entry in the images list. Its own "thumb_picture"
                // child is read next.
                final String getIdImg = getRef(position).getKey();

                // Read once per bind: the adapter binds the row again when its entry changes.
                dbRefUser.child(getIdImg).addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // The value is taken as text, so a missing child becomes "null" through
                        // String.valueOf.
                        String getThumbImage = String.valueOf(dataSnapshot.child("thumb_picture").getValue());

                        viewHolder.setmyImage(getThumbImage, getContext());

                        // The click listener is set again on every bind, so a recycled holder
                        // always opens the image it currently shows.
                        onClickItem(viewHolder, getThumbImage);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {

                    }
                });

            }
        };

        recyclerViewMyImgs.setAdapter(firebaseRecyclerAdapter);


    }


    /**
     * Holds one grid cell and keeps its ImageView, so binding does not search the row's views each
     * time.
     */
    public static class  myImagesViewHolder extends RecyclerView.ViewHolder{


        View view;
        ImageView imgvMyImage;

        public myImagesViewHolder( View itemView) {
            super(itemView);

            view = itemView;
            imgvMyImage = view.findViewById(R.id.imgvMyImage);
        }

        public void setmyImage(final String ThumbImage, Context context){


            // The first load tries Picasso's local cache only (NetworkPolicy.OFFLINE) and shows
            // the placeholder in the meantime. If the image is not cached, onError repeats the
            // load with normal network use.
            Picasso.get().load(ThumbImage).networkPolicy(NetworkPolicy.OFFLINE)
                    .placeholder(R.drawable.placeholder_image).into(imgvMyImage, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                    Picasso.get().load(ThumbImage).placeholder(R.drawable.placeholder_image).into(imgvMyImage);
                }
            });

        }

    }

}
