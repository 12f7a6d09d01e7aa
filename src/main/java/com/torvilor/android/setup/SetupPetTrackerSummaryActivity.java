/*
 * Collects a pet profile during setup: name, optional photo, type, breed, weight and birthdate,
 * then builds a PetTrackerProfile and moves on to SetupTrackerConfiguredActivity. Each list row
 * opens a picker with request code 2000, and selectingType records which row was opened so
 * onActivityResult knows how to read the reply. Photo choices come back through separate request
 * codes and are cropped into a round bitmap. Every edit or picker result calls
 * updateEnableContinueButton, so Continue is only active once the required fields are filled.
 * Continue copies the widget texts and cached picker strings into the static petTrackerProfile.
 */
package com.torvilor.android.setup;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.torvilor.android.R;
import com.torvilor.android.activity.SelectionActivity;
import com.torvilor.android.activity.SelectionSearchActivity;
import com.torvilor.android.settings.EntryAdapter;
import com.torvilor.android.settings.EntryItem;
import com.torvilor.android.settings.Item;
import com.torvilor.android.settings.SectionItem;
import com.torvilor.android.setup.tracker.SetupTrackerConfiguredActivity;
import com.torvilor.android.tracker.PetTrackerProfile;
import com.torvilor.android.tracker.PetTrackerProfileSelection;
import com.torvilor.android.utils.OpenSans;
import com.torvilor.android.utils.RequestPermissionsActivity;
import com.torvilor.android.utils.SelectionObject;
import com.torvilor.android.widget.ArloButton;
import com.torvilor.android.widget.ArloTextView;
import com.torvilor.android.widget.PixelUtil;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;

public class SetupPetTrackerSummaryActivity extends SetupBase implements View.OnClickListener {

    private static final String TAG = SetupPetTrackerSummaryActivity.class.getSimpleName();
    /**
     * Tags for the row whose picker is open. The value is stored in selectingType and checked when
     * the shared request code 2000 returns.
     */
    public static final int PET_TYPE_SELECTION = 0;
    public static final int PET_BREED_SELECTION = 1;
    public static final int PET_WEIGHT_SELECTION = 2;
    public static final int PET_AGE_SELECTION = 3;
    /**
     * Static, so it outlives this activity. A new instance is built on every Continue tap.
     */
    public static PetTrackerProfile petTrackerProfile = null;


    @Override
    public SetupScreen getSetupScreen() {
        // Only the title string and the content layout are given here; the other arguments are
        // null.
        return new SetupScreen(null, null, null, R.string.system_setup_pet_tracker_title_pet_profile, R.layout.activity_setup_pet_tracker_summary, null);
    }

    private ArrayList<Item> mItems;
    private EntryAdapter mAdapter;
    private ArloButton btnContinue;

    private ArloTextView tvPetBreed;
    private ArloTextView tvPetType;
    private ArloTextView tvPetWeight;
    private ArloTextView tvPetBirthdate;

    private LinearLayout llPetBreed, llPetType, llPetWeight, llPetBirthdate;
    private EntryItem entryItemBreed, entryItemPetType, entryItemWeight, entryItemAge;

    private EditTextVerified mNameEditText;
    private ImageView mAddPhotoButton;
    private ImageView mPhotoImageView;
    private Bitmap mPhotoBitMap = null;

    private ListView mListView;

    /**
     * Raw strings returned by the weight and birthdate pickers. An empty string means nothing has
     * been picked yet, and Continue relies on that.
     */
    private String weightValue = "";
    private String weightType = "";
    private String birthdateMonth = "";
    private String birthdateYear = "";

    /**
     * Defaults to PET_TYPE_SELECTION (0). It is saved in the instance state so a result that
     * arrives after the activity is recreated still goes to the right row.
     */
    private int selectingType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores which picker was open so the pending request-code-2000 result is read with
            // the right type.
            selectingType = savedInstanceState.getInt("selectingType", PET_TYPE_SELECTION);
        }

        setActionBarTitleCentered(getActionBar() , getString(R.string.system_setup_pet_tracker_title_pet_profile));

        // Keeps the keyboard closed on entry, even though the name field is on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        ArloTextView titleTextView = (ArloTextView)findViewById(R.id.pet_tracker_header_lets_setup);
        titleTextView.setTypeface(OpenSans.SEMIBOLD);

        mPhotoImageView = (ImageView)findViewById(R.id.pet_tracker_photo_imageview);
        // Starts with the gray placeholder circle. As a side effect getCircleBitmap also sets
        // mPhotoBitMap to that placeholder.
        mPhotoImageView.setImageBitmap(getCircleBitmap(null, null));
        mPhotoImageView.setOnClickListener(this);

        mAddPhotoButton = (ImageView)findViewById(R.id.pet_tracker_photo_add_button);
        mAddPhotoButton.setOnClickListener(this);

        mNameEditText = (EditTextVerified)findViewById(R.id.pet_tracker_name_edittext);
        // Checks Continue again on every keystroke, so clearing the name disables the button at
        // once.
        mNameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateEnableContinueButton();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mListView = (ListView)findViewById(R.id.pet_tracker_listview);

        mItems = new ArrayList<Item>();
        // The list starts with one section header, followed by four rows that are later matched by
        // object reference in the click handler.
        mItems.add(new SectionItem(getString(R.string.system_setup_pet_tracker_label_more_info)));

        // Each row shows its value in the right-hand text, which starts as the "select" label.
        // That label marks "not chosen" for updateEnableContinueButton and for the Continue
        // handler.
        llPetType = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_view_with_right_text, null);
        tvPetType = (ArloTextView)llPetType.findViewById(R.id.list_item_entry_right_text);
        tvPetType.setText(getString(R.string.activity_select));
        entryItemPetType = new EntryItem(getString(R.string.system_setup_pet_tracker_label_pet_type), null);
        entryItemPetType.setView(llPetType);
        entryItemPetType.setArrowVisible(true);
        mItems.add(entryItemPetType);

        llPetBreed = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_view_with_right_text, null);
        tvPetBreed = (ArloTextView)llPetBreed.findViewById(R.id.list_item_entry_right_text);
        tvPetBreed.setText(getString(R.string.activity_select));
        entryItemBreed = new EntryItem(getString(R.string.system_setup_pet_tracker_label_breed), null);
        entryItemBreed.setView(llPetBreed);
        entryItemBreed.setArrowVisible(true);
        mItems.add(entryItemBreed);

        llPetWeight = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_view_with_right_text, null);
        tvPetWeight = (ArloTextView)llPetWeight.findViewById(R.id.list_item_entry_right_text);
        tvPetWeight.setText(getString(R.string.activity_select));
        entryItemWeight = new EntryItem(getString(R.string.system_setup_pet_tracker_label_weight), null);
        entryItemWeight.setView(llPetWeight);
        entryItemWeight.setArrowVisible(true);
        mItems.add(entryItemWeight);

        llPetBirthdate = (LinearLayout) getLayoutInflater().inflate(R.layout.custom_view_with_right_text, null);
        tvPetBirthdate = (ArloTextView)llPetBirthdate.findViewById(R.id.list_item_entry_right_text);
        tvPetBirthdate.setText(getString(R.string.activity_select));
        entryItemAge = new EntryItem(getString(R.string.system_setup_pet_tracker_profile_label_birthdate), null);
        entryItemAge.setView(llPetBirthdate);
        entryItemAge.setArrowVisible(true);
        mItems.add(entryItemAge);

        mAdapter = new EntryAdapter(this, mItems);
        mListView.setAdapter(mAdapter);


        btnContinue = (ArloButton) findViewById(R.id.setup_pet_tracker_summary_btn_continue);
        // Disabled until updateEnableContinueButton finds every required field filled in. The gray
        // background is set alongside so the look matches the state.
        btnContinue.setEnabled(false);
        btnContinue.setBackgroundResource(R.drawable.button_gray_rounded_disabled_background);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                petTrackerProfile = new PetTrackerProfile();

                // A row still showing this label is treated as unset and stored as an empty
                // string, not as the label text.
                String selectString = getString(R.string.activity_select);

                // mPhotoBitMap is never null here, because getCircleBitmap always assigns it. With
                // no photo chosen, the gray placeholder is stored.
                petTrackerProfile.setPicture(mPhotoBitMap);
                petTrackerProfile.setPetName(mNameEditText.getText().toString());
                if (!tvPetType.getText().toString().equalsIgnoreCase(selectString)) {
                    petTrackerProfile.setPetType(tvPetType.getText().toString());
                } else {
                    petTrackerProfile.setPetType("");
                }

                if (!tvPetBreed.getText().toString().equalsIgnoreCase(selectString)) {
                    petTrackerProfile.setPetBreed(tvPetBreed.getText().toString());
                } else {
                    petTrackerProfile.setPetBreed("");
                }

                // An empty weightValue means no weight was picked, so 0 is stored. Otherwise the
                // picker string is parsed, for example "12.5" becomes 12.5f.
                if (!weightValue.equalsIgnoreCase("")){
                    petTrackerProfile.setPetWeight(Float.valueOf(weightValue));
                }else {
                    petTrackerProfile.setPetWeight(0);
                }

                if (!birthdateMonth.equalsIgnoreCase("") && !birthdateYear.equalsIgnoreCase("")) {

                    // Builds a yyyymmdd integer with the day fixed at 01. For example, year "2019"
                    // with the March label gives "2019" + "03" + "01", which is 20190301.
                    Integer birthInt = Integer.valueOf(birthdateYear + getStringFromMonth(birthdateMonth) + "01");
                    petTrackerProfile.setPetBirthday(birthInt);
                }else {
                    petTrackerProfile.setPetBirthday(0);
                }

                // Only an exact match with the localized kg unit label gives KG. Any other value,
                // including an empty one when no weight was picked, falls back to LBS.
                if (weightType.contentEquals(getString(R.string.system_setup_pet_tracker_profile_weight_kg_unit))) {
                    petTrackerProfile.setWeightType(PetTrackerProfile.WeightType.KG);
                } else {
                    petTrackerProfile.setWeightType(PetTrackerProfile.WeightType.LBS);
                }

                Intent intent = new Intent(SetupPetTrackerSummaryActivity.this, SetupTrackerConfiguredActivity.class);
                startActivity(intent);

            }
        });


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The rows are compared by reference with the EntryItem fields built in onCreate,
                // so the section header and unknown positions do nothing.
                Item item = (Item) mAdapter.getItem(position);

                // send the user to the matching selection screen
                if (item == entryItemBreed) {
                    // Must be set before launching, because every picker here returns through
                    // request code 2000.
                    selectingType = PET_BREED_SELECTION;
                    Bundle extras = new Bundle();
                    // The breed picker gets list type 1, a flag asking it to load its list, and
                    // the current breed as a plain String. The result branch later casts the reply
                    // back to String.
                    extras.putBoolean("com.torvilor.android.SELECTION_OBJECT_LIST_REQUIRES_LOAD", true);
                    extras.putInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", 1);
                    extras.putSerializable("com.torvilor.android.SELECTION_OBJECT", tvPetBreed.getText().toString());


                    Intent intent = new Intent(SetupPetTrackerSummaryActivity.this, SelectionSearchActivity.class);
                    intent.putExtras(extras);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 2000);
                } else if (item == entryItemPetType) {

                    Bundle extras = new Bundle();
                    // The two options are built here, with each SelectionObject using the
                    // localized label as both of its values. The current type goes as a
                    // SelectionObject, and the result branch casts the reply to SelectionObject.
                    ArrayList<SelectionObject> listObjects = new ArrayList<SelectionObject>();

                    listObjects.add(new SelectionObject(getString(R.string.system_setup_pet_tracker_profile_label_cat), getString(R.string.system_setup_pet_tracker_profile_label_cat)));
                    listObjects.add(new SelectionObject(getString(R.string.system_setup_pet_tracker_profile_label_dog), getString(R.string.system_setup_pet_tracker_profile_label_dog)));
                    extras.putSerializable("com.torvilor.android.SELECTION_OBJECT_LIST", listObjects);
                    extras.putSerializable("com.torvilor.android.SELECTION_OBJECT", new SelectionObject(tvPetType.getText().toString(), tvPetType.getText().toString()));
                    selectingType = PET_TYPE_SELECTION;

                    Intent intent = new Intent(SetupPetTrackerSummaryActivity.this, SelectionActivity.class);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 2000);

                } else if (item == entryItemWeight) {

                    selectingType = PET_WEIGHT_SELECTION;
                    Bundle extras = new Bundle();
                    // Weight and birthdate share one picker screen, told apart by list type 2 or
                    // 3. The reply comes back as separate string extras, not a selection object.
                    extras.putInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", 2);

                    Intent intent = new Intent(SetupPetTrackerSummaryActivity.this, PetTrackerProfileSelection.class);
                    intent.putExtras(extras);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 2000);

                } else if (item == entryItemAge) {

                    selectingType = PET_AGE_SELECTION;
                    Bundle extras = new Bundle();
                    extras.putInt("com.torvilor.android.SELECTION_OBJECT_LIST_TYPE", 3);

                    Intent intent = new Intent(SetupPetTrackerSummaryActivity.this, PetTrackerProfileSelection.class);
                    intent.putExtras(extras);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivityForResult(intent, 2000);
                }
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the open picker so onCreate can restore it after the activity is recreated.
        outState.putInt("selectingType", selectingType);
    }

    /**
     * Returns a square bitmap, 140 dp per side, holding a light gray disc. If a picture is given,
     * it is center-cropped to a square and drawn only inside the disc. The result is also cached
     * in mPhotoBitMap.
     */
    private Bitmap getCircleBitmap(String pictureUrl, Bitmap bitmapArg) {

        Bitmap.Config conf = Bitmap.Config.ARGB_8888;

        int size = PixelUtil.dpToPx(this, 140);
        Bitmap bmp = Bitmap.createBitmap(size, size, conf);

        Canvas canvas = new Canvas(bmp);
        // Alpha 0 clears the canvas to transparent, so the corners outside the disc stay
        // see-through.
        canvas.drawARGB(0, 255, 255, 255);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        circlePaint.setStyle(Paint.Style.FILL);
        circlePaint.setColor(Color.LTGRAY);

        // The disc is drawn first because the SRC_IN mode below keeps source pixels only where
        // this disc is already opaque.
        canvas.drawCircle(size / 2, size / 2, size / 2, circlePaint);

        if (pictureUrl != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bitmap = BitmapFactory.decodeFile(pictureUrl, options);

            // Center crop: for a 400x300 image, min is 300, so the source rect is (50,0,350,300).
            // That square is then scaled onto the full size x size target.
            int min = Math.min(bitmap.getWidth(), bitmap.getHeight());
            Rect rectSrc = new Rect((bitmap.getWidth() - min) / 2, (bitmap.getHeight() - min) / 2, bitmap.getWidth() - (bitmap.getWidth() - min) / 2, bitmap.getHeight() - (bitmap.getHeight() - min) / 2);
            Rect rectDst = new Rect(0, 0, size, size);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rectSrc, rectDst, paint);
        } else if (bitmapArg != null) {
            int min = Math.min(bitmapArg.getWidth(), bitmapArg.getHeight());
            Rect rectSrc = new Rect((bitmapArg.getWidth() - min) / 2, (bitmapArg.getHeight() - min) / 2, bitmapArg.getWidth() - (bitmapArg.getWidth() - min) / 2, bitmapArg.getHeight() - (bitmapArg.getHeight() - min) / 2);
            Rect rectDst = new Rect(0, 0, size, size);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmapArg, rectSrc, rectDst, paint);
        }

        // Assigned on every call, including the placeholder case, so "remove photo" also replaces
        // any earlier photo for Continue.
        mPhotoBitMap = bmp;
        return bmp;
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.pet_tracker_photo_imageview:
            // The photo image and the add button both open the same photo dialog.
            case R.id.pet_tracker_photo_add_button:

                selectProfileImage();

            break;
        }
    }

    private void selectProfileImage() {

        // The order of the items does not matter, because the click handler matches the tapped
        // item by its label text, not by its index.
        final CharSequence[] items = {getString(R.string.system_setup_pet_tracker_profile_picture_remove_photo),
                getString(R.string.system_setup_pet_tracker_profile_picture_take_photo),
                getString(R.string.system_setup_pet_tracker_profile_picture_choose_from_library)};

        AlertDialog.Builder builder = new AlertDialog.Builder(SetupPetTrackerSummaryActivity.this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.system_setup_pet_tracker_profile_picture_take_photo))) {
                    String[] permissions = {Manifest.permission.CAMERA};
                    // The camera is launched only through the runnable, once the CAMERA permission
                    // is available. The deny listener is empty, so a denial leaves the photo
                    // unchanged.
                    checkPermissionsAndRun(getString(R.string.system_setup_bridge_scan_qr_code_permissions_text), new Runnable() {
                                @Override
                                public void run() {
                                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    startActivityForResult(takePicture, CAMERA_OPTION);
                                }
                            },
                            new RequestPermissionsActivity.OnPermissionDeniedListener() {
                                @Override
                                public void onPermissionDenied() {

                                }
                            }, Manifest.permission.CAMERA);
                } else if (items[item].equals(getString(R.string.system_setup_pet_tracker_profile_picture_choose_from_library))) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // The picked image comes back under LIBRARY_OPTION and is decoded from its
                    // content URI in onActivityResult.
                    startActivityForResult(pickPhoto, LIBRARY_OPTION);
                } else if (items[item].equals(getString(R.string.system_setup_pet_tracker_profile_picture_remove_photo))) {
                    // Resets to the placeholder, which also overwrites mPhotoBitMap.
                    mPhotoImageView.setImageBitmap(getCircleBitmap(null, null));
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    /**
     * Photo request codes. They are kept apart from 2000, which all four field pickers share.
     */
    private static final int RESULT_PICK = 10;
    private static final int CAMERA_OPTION = 11;
    private static final int LIBRARY_OPTION = 12;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch(requestCode) {
            case RESULT_PICK:
                if(resultCode == RESULT_OK){
                    Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(takePicture, CAMERA_OPTION);
                }
            break;
            case CAMERA_OPTION:
                if(resultCode == RESULT_OK){
                    // Without an output URI, ACTION_IMAGE_CAPTURE returns a small thumbnail in the
                    // "data" extra, and that thumbnail is what gets shown here.
                    Bitmap selectedImage = (Bitmap) imageReturnedIntent.getExtras().get("data");
                    if (selectedImage != null) {
                        mPhotoImageView.setImageBitmap(getCircleBitmap(null, selectedImage));
                    }
                }
                break;
            case LIBRARY_OPTION:
                if(resultCode == RESULT_OK){
                    Uri selectedImage = imageReturnedIntent.getData();
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };

                    // The cursor is closed whether or not a row was found. The image itself is
                    // always read through the URI below, not through a file path.
                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    if (cursor != null) {
                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        if (cursor.moveToFirst() && columnIndex >= 0) {
                            String picturePath = cursor.getString(columnIndex);
                        }
                        cursor.close();
                    }

                    try {
                        // If opening the URI fails, the stack trace is printed and the photo stays
                        // as it was.
                        Bitmap bmp = getBitmapFromUri(selectedImage);
                        mPhotoImageView.setImageBitmap(getCircleBitmap(null, bmp));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 2000:
                // A picker that returns no intent leaves every row and cached value unchanged.
                if (imageReturnedIntent != null) {
                    if (selectingType == PET_BREED_SELECTION) {
                        String selectedObject = (String) imageReturnedIntent.getSerializableExtra("com.torvilor.android.SELECTION_OBJECT");
                        tvPetBreed.setText(selectedObject);
                        // The row views are held directly, so notifyDataSetChanged only asks the
                        // list to redraw them.
                        mAdapter.notifyDataSetChanged();
                        updateEnableContinueButton();
                    } else if (selectingType == PET_TYPE_SELECTION) {

                        SelectionObject selectedObject = (SelectionObject) imageReturnedIntent.getSerializableExtra("com.torvilor.android.SELECTION_OBJECT");
                        tvPetType.setText(selectedObject.getName());
                        mAdapter.notifyDataSetChanged();
                        updateEnableContinueButton();
                    }else if (selectingType == PET_WEIGHT_SELECTION){

                        weightValue = imageReturnedIntent.getStringExtra("com.torvilor.android.SELECTION_WEIGHT_VALUE");
                        weightType = imageReturnedIntent.getStringExtra("com.torvilor.android.SELECTION_WEIGHT_UNIT_TYPE");

                        // Shows the value and the unit together, for example "12 kg". Once set,
                        // the row no longer equals the "select" label, which counts as filled.
                        tvPetWeight.setText(weightValue + " " + weightType);

                        updateEnableContinueButton();
                    }else if (selectingType == PET_AGE_SELECTION){
                        // Both strings are kept for Continue, where getStringFromMonth turns the
                        // month label into two digits.
                        birthdateMonth = imageReturnedIntent.getStringExtra("com.torvilor.android.SELECTION_BIRTH_MONTH_VALUE");
                        birthdateYear = imageReturnedIntent.getStringExtra("com.torvilor.android.SELECTION_BIRTH_YEAR_VALUE");

                        tvPetBirthdate.setText(birthdateMonth + " " + birthdateYear);

                        updateEnableContinueButton();
                    }
                }
                break;
        }
    }

    /**
     * Continue is enabled when the name, birthdate, type and weight are all set. Breed is also
     * required unless the type equals the localized cat label. Otherwise the button is disabled
     * and shown gray again.
     */
    private void updateEnableContinueButton(){

        // enable once name, birthdate, type, weight and (for non-cats) breed are filled in
        if (!mNameEditText.getText().toString().equalsIgnoreCase("")
                && !tvPetBirthdate.getText().toString().equalsIgnoreCase(getString(R.string.activity_select))
                && !tvPetType.getText().toString().equalsIgnoreCase(getString(R.string.activity_select))
                && !tvPetWeight.getText().toString().equalsIgnoreCase(getString(R.string.activity_select))
                && (tvPetType.getText().toString().equalsIgnoreCase(getString(R.string.system_setup_pet_tracker_profile_label_cat))
                || !tvPetBreed.getText().toString().equalsIgnoreCase(getString(R.string.activity_select)))) {

            btnContinue.setEnabled(true);
            // Green background paired with the enabled state. The disabled branch below brings
            // back the gray look.
            btnContinue.setBackgroundResource(R.drawable.button_green_enabled_background);
        } else {
            btnContinue.setEnabled(false);
            btnContinue.setBackgroundResource(R.drawable.button_gray_rounded_disabled_background);
        }
    }

    /**
     * Opens the URI read-only, decodes it and closes the descriptor before returning. The result
     * is null if the data cannot be decoded, and getCircleBitmap then shows the placeholder.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Maps a localized month label to its two-digit number with case-sensitive exact matches. Any
     * unmatched string, such as an empty one, falls through to "01".
     */
    private String getStringFromMonth(String month){

        if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_january))){
            return "01";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_february))){
            return "02";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_march))){
            return "03";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_april))){
            return "04";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_may))){
            return "05";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_june))){
            return "06";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_july))){
            return "07";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_august))){
            return "08";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_september))){
            return "09";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_october))){
            return "10";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_november))){
            return "11";
        }else if (month.contentEquals(getString(R.string.system_setup_pet_tracker_profile_birthdate_month_december))){
            return "12";
        }


        return "01";
    }
}
