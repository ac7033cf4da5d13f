/*
 * Lets the player edit game preferences: onCreate copies the current values from a GameParam into
 * switches, text fields, two popup-backed labels and two image grids, and save() writes them all
 * back. Difficulty and language are shown as display strings and mapped to and from stored values
 * through index-matched arrays. Saving happens in onStop, so any way of leaving the screen keeps
 * the edits. A language change instead saves at once, applies the new locale and restarts the
 * activity with its own intent, setting reloading so the stopping instance skips a second save.
 * Piece-image choices go straight into gameParams on tap and are stored with the next save.
 */
package com.lanroro.andybray.halatafl;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.lanroro.andybray.halatafl.GameEngine.AiPlayer;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Holds the settings being edited. It is created once in onCreate and read by save(), so every
     * view value must be copied into it before gameParams.save runs.
     */
    private GameParam gameParams;
    String[] languagesList;
    TextView textLanguage;
    TextView textDifficulty;
    TextView textBoardType;
    TextView textBlacks;
    TextView textWhites;

    /**
     * Index-matched with difficultyList: label i from the resource array names level
     * difficultyLevels[i], so both must list the same entries in the same order.
     */
    Integer[] difficultyLevels = {AiPlayer.LOW_DIFFICULTY, AiPlayer.MEDIUM_DIFFICULTY, AiPlayer.HIGH_DIFFICULTY};
    String[] difficultyList;

    /**
     * Index-matched with languagesList from resources, so popup position i selects code
     * langCodeList[i]; adding a language means extending both in the same order.
     */
    String[] langCodeList = {"en", "de"};
    String[] boardTypeList;
    ListPopupWindow listPopupWindow;
    /**
     * Set only just before the language-change restart; onStop checks it to skip saving, because
     * save() has already run for that change.
     */
    boolean reloading;
    
    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is passed through LocaleManager.setLocale before it is attached, so
        // resources this activity loads later, such as the popup string arrays, come from the
        // context it returns.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_settings);

        reloading = false;
        // Settings are read here once; later view changes are only collected in save().
        gameParams = new GameParam(this);

        // finish() leads to onStop, which saves, so the back icon needs no explicit save.
        findViewById(R.id.imageBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        ((EditText)findViewById(R.id.editName)).setText(gameParams.playersName);
        
        ((Switch)findViewById(R.id.show_valid)).setChecked(gameParams.canShowValidMoves());
        ((Switch)findViewById(R.id.show_history)).setChecked(gameParams.canShowMoveHistory());
        ((Switch)findViewById(R.id.swipe_to_move)).setChecked(gameParams.canSwipeToMove());
        ((Switch)findViewById(R.id.play_sounds)).setChecked(gameParams.canPlayEatSounds());

        ((Switch)findViewById(R.id.diagonal)).setChecked(gameParams.canMoveDiagonally());
        ((Switch)findViewById(R.id.selfjump)).setChecked(gameParams.canSelfJump());

        ((Switch)findViewById(R.id.timeout)).setChecked(gameParams.isTimeoutEnabled());
        ((EditText)findViewById(R.id.editTimeout)).setText(Integer.toString(gameParams.getMoveTimeout()));

        difficultyList = getResources().getStringArray(R.array.difficulty);
        textDifficulty = findViewById(R.id.textDifficulty);
        // A stored level not found in difficultyLevels shows the second label, and save() would
        // then write MEDIUM_DIFFICULTY back.
        textDifficulty.setText(getDifficultyFromLevel(gameParams.getDifficultyLevel()));
        textDifficulty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupList(
                        textDifficulty,
                        new ComboboxAdapter(getBaseContext(), difficultyList),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Only the label changes here; save() derives the level from this
                                // text.
                                textDifficulty.setText(difficultyList[position]);
                                listPopupWindow.dismiss();
                            }
                        }
                );
            }
        });

        languagesList = getResources().getStringArray(R.array.languages);
        textLanguage = findViewById(R.id.textLanguage);
        // The current code comes from LocaleManager, not from gameParams; an unlisted code shows
        // the first language.
        textLanguage.setText(getLanguageFromCode(LocaleManager.getLanguage(getApplicationContext())));
        textLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showPopupList(
                        textLanguage,
                        new ComboboxAdapter(getBaseContext(), languagesList),
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                textLanguage.setText(languagesList[position]);
                                listPopupWindow.dismiss();
                                // Picking the language already in use only closes the popup.
                                // Otherwise the new code is stored, and settings are saved first
                                // so edits made on this screen survive the restart. The activity
                                // then finishes and relaunches with the same intent, so the new
                                // instance goes through attachBaseContext again.
                                if (!LocaleManager.getLanguage(getApplicationContext()).equals(langCodeList[position])) {
                                    LocaleManager.setNewLocale(getApplicationContext(), langCodeList[position]);
                                    save();
                                    reloading = true;
                                    Intent intent = getIntent();
                                    finish();
                                    startActivity(intent);
                                }
                            }
                        }
                );
            }
        });

        // The adapter starts with the stored image highlighted. A tap records the chosen resource
        // id in gameParams and in the adapter, and notifyDataSetChanged redraws the grid so the
        // border moves to the new cell.
        ImageAdapter adapterWhites = new ImageAdapter(this, GameParam.imgsHens, gameParams.whitesImageID);
        GridView gridhens = (GridView)findViewById(R.id.gridhens);
        gridhens.setAdapter(adapterWhites);
        gridhens.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                gameParams.whitesImageID = GameParam.imgsHens[position];
                adapterWhites.selectedID = gameParams.whitesImageID;
                adapterWhites.notifyDataSetChanged();
            }
        });

        // Same pattern as the hens grid, for the foxes' images and blacksImageID.
        ImageAdapter adapterBlacks = new ImageAdapter(this, GameParam.imgsFoxes, gameParams.blacksImageID);
        GridView gridfoxes = (GridView)findViewById(R.id.gridfoxes);
        gridfoxes.setAdapter(adapterBlacks);
        gridfoxes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                gameParams.blacksImageID = GameParam.imgsFoxes[position];
                adapterBlacks.selectedID = gameParams.blacksImageID;
                adapterBlacks.notifyDataSetChanged();
            }
        });
    }

    /**
     * Linear search over langCodeList that returns the label at the same index; for example "de"
     * gives languagesList[1].
     */
    private String getLanguageFromCode(String languageCode) {

        for (int i=0; i<langCodeList.length; i++)
            if (languageCode.equals(langCodeList[i]))
                return languagesList[i];

        return languagesList[0]; //default is first in list
    }

    /**
     * Maps a stored level to its label by position; for example HIGH_DIFFICULTY, at index 2, gives
     * difficultyList[2].
     */
    private String getDifficultyFromLevel(int difficultyLevel) {

        for (int i=0; i<difficultyLevels.length; i++)
            if (difficultyLevel == difficultyLevels[i])
                return difficultyList[i];

        return difficultyList[1]; //default is second in list
    }

    /**
     * Reverse of getDifficultyFromLevel, matching on the displayed text. The label is only ever
     * set from difficultyList, so it normally matches; otherwise the medium level is returned.
     */
    private int getLevelFromDifficulty(String difficulty) {

        for (int i=0; i<difficultyList.length; i++)
            if (difficulty.equals(difficultyList[i]))
                return difficultyLevels[i];

        return difficultyLevels[1]; //default is second in list
    }

    /**
     * Copies every control back into gameParams and persists it. It is called from onStop and
     * before a language restart, and in both cases the views are still present.
     */
    private void save()
    {
        gameParams.playersName = ((EditText)findViewById(R.id.editName)).getText().toString();

        gameParams.setTimeoutEnabled(((Switch)findViewById(R.id.timeout)).isChecked());
        int moveTimeout;
        try {
            // Integer.valueOf throws NumberFormatException on empty text or non-digits, which is
            // handled below.
            moveTimeout = Integer.valueOf(((EditText)findViewById(R.id.editTimeout)).getText().toString());
        } catch (NumberFormatException e) {
            //keep the previous timeout when the field is empty or invalid
            moveTimeout = gameParams.getMoveTimeout();
        }
        // Clamped to 3..60: "90" is stored as 60 and "1" as 3. An invalid field keeps the old
        // value, which is clamped the same way.
        gameParams.setMoveTimeout(
                Math.max(3,
                Math.min(60,
                moveTimeout)));

        gameParams.setShowValidMoves(((Switch)findViewById(R.id.show_valid)).isChecked());
        gameParams.setShowMoveHistory(((Switch)findViewById(R.id.show_history)).isChecked());
        gameParams.setSwipeToMove(((Switch)findViewById(R.id.swipe_to_move)).isChecked());
        gameParams.setMoveDiagonally(((Switch)findViewById(R.id.diagonal)).isChecked());
        gameParams.setSelfJump(((Switch)findViewById(R.id.selfjump)).isChecked());
        gameParams.setPlayEatSounds(((Switch)findViewById(R.id.play_sounds)).isChecked());

        gameParams.setTimeoutEnabled(((Switch)findViewById(R.id.timeout)).isChecked());
        // Difficulty has no separately stored selection; it is read back from the label that the
        // popup set.
        gameParams.setDifficultyLevel(getLevelFromDifficulty(textDifficulty.getText().toString()));

        // Until this call the edits exist only in the gameParams instance.
        gameParams.save(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs whenever the screen stops, including after finish(), so edits persist without a
        // save button. It is skipped on a language restart because save() has just run.
        if (!reloading)
            save();
    }

    /**
     * Grid adapter over drawable resource ids that highlights the cell whose id equals selectedID.
     * The outer click handlers change selectedID directly and then call notifyDataSetChanged.
     */
    private class ImageAdapter extends BaseAdapter {

        Context context;
        private int[] imageIDs;
        /**
         * The -1 is always overwritten by the constructor. Selection is matched by resource id,
         * not by position.
         */
        private int selectedID = -1;

        private ImageAdapter(Context context, int[] imageIDs, int selectedID) {
            this.context = context;
            this.imageIDs = imageIDs;
            this.selectedID = selectedID;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // A new view is inflated only when none is recycled; the bitmap is set on every bind,
            // because a recycled view still shows the image of its earlier position.
            if (view == null) {
                view = inflater.inflate(R.layout.image_grid_select_item, null);
            }

            ImageView imageView = (ImageView)view.findViewById(R.id.grid_item);
            // Each bind decodes a downsampled bitmap aimed at about 100 by 100 pixels instead of
            // loading the full-size resource.
            imageView.setImageBitmap(decodeSampledBitmapFromResource(context.getResources(), imageIDs[position], 100, 100));

            // The background is cleared in the other branch because a recycled view may still
            // carry the border from an earlier selected cell.
            if (selectedID == imageIDs[position])
                imageView.setBackgroundResource(R.drawable.input_border);
            else
                imageView.setBackgroundResource(0);

            return view;
        }

        @Override
        public int getCount() {
            return imageIDs.length;
        }

        @Override
        public Object getItem(int position) {
            return imageIDs[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Two-pass decode: while inJustDecodeBounds is set, the first decodeResource call only
         * fills outWidth and outHeight, which calculateInSampleSize turns into a sample size. The
         * flag is cleared before the second call so that pixels are actually decoded.
         */
        private Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(res, resId, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeResource(res, resId, options);
        }

        /**
         * Returns 1 when the image already fits within the request. Otherwise it returns the
         * smaller of the rounded height and width ratios: a 400 wide by 300 high image requested
         * at 100 by 100 gives ratios 3 and 4, so 3, and the image is reduced less rather than
         * more.
         */
        private int calculateInSampleSize(BitmapFactory.Options options, int requestedWidth, int requestedHeight) {
            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;
            if (height > requestedHeight || width > requestedWidth) {
                final int heightRatio = Math.round((float) height / requestedHeight);
                final int widthRatio = Math.round((float) width / requestedWidth);
                inSampleSize = (heightRatio < widthRatio) ? heightRatio : widthRatio;
            }
            return inSampleSize;
        }
    }

    private void showPopupList(View anchorView, ComboboxAdapter adapter,
                               AdapterView.OnItemClickListener clickListener) {

        // A new popup is built on each tap and kept in listPopupWindow so that the item listeners,
        // which run later, can dismiss it.
        listPopupWindow = new ListPopupWindow(this);
        listPopupWindow.setModal(true);
        listPopupWindow.setAdapter(adapter);

        listPopupWindow.setOnItemClickListener(clickListener);
        listPopupWindow.setAnchorView(anchorView);
        listPopupWindow.show();
    }
}
