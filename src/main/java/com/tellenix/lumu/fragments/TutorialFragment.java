/*
 * Builds one page of the onboarding tutorial from a MainActivity.FragmentType. Pages one to three
 * show a text and a drawable framed by a white border. Page four shows only the text and hides the
 * image. It wires the close button to MainActivity.closeTutorial. The type comes from the
 * constructor or, after the system recreates the fragment through the empty constructor, from the
 * "type" argument.
 */
package com.tellenix.lumu.fragments;

import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.activities.MainActivity;

/**
 * Provides onboarding tutorial steps
 */
public class TutorialFragment extends Fragment{
    /**
     * Set by the one-argument constructor, which also keeps it in the arguments so that a fragment
     * the system rebuilds with the empty constructor gets it back; onCreateView picks the text and
     * image from it.
     */
    private MainActivity.FragmentType mFragmentType;

    /**
     * The system needs a public no-argument constructor to recreate the fragment; the page type
     * then comes from the arguments.
     */
    public TutorialFragment() {

    }

    public TutorialFragment(MainActivity.FragmentType fragmentType) {
        mFragmentType = fragmentType;
        Bundle arguments = new Bundle();
        arguments.putSerializable("type", fragmentType);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the layout's own root parameters are not applied against
        // the container.
        View v = inflater.inflate(R.layout.tutorial_layout, null);
        TextView textView = (TextView) v.findViewById(R.id.tutorial_layout_text);
        ImageView imageView = (ImageView) v.findViewById(R.id.tutorial_layout_image);
        Button button = (Button) v.findViewById(R.id.tutoria_layout_close);
        Bitmap bitmap = null;
        if (mFragmentType == null) {
            mFragmentType = (MainActivity.FragmentType) getArguments().getSerializable("type");
        }
        switch (mFragmentType) {
            case TUTORIAL_1:
                textView.setText(R.string.tutorial_one);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tutorial_one);
                break;
            case TUTORIAL_2:
                textView.setText(R.string.tutorial_two);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tutorial_two);
                break;
            case TUTORIAL_3:
                textView.setText(R.string.tutorial_three);
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tutorial_three);
                break;
            case TUTORIAL_4:
                textView.setText(R.string.tutorial_four);
                // INVISIBLE keeps the image's space in the layout, so the text stays where the
                // other pages put it.
                imageView.setVisibility(View.INVISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((MainActivity) getActivity()).closeTutorial();
                    }
                });
                break;
            default:
                break;
        }
        // The bitmap stays null on the last page and in the default case, so nothing is drawn
        // there.
        if (bitmap != null) {
            bitmap = addBorderToBitmap(bitmap);
            imageView.setImageBitmap(bitmap);
        }
        return v;
    }

    /**
     * @param bitmap original bitmap
     * @return bitmap with added border
     */
    private Bitmap addBorderToBitmap(Bitmap bitmap) {
        // A new ARGB_8888 bitmap of the same size, so the border is painted over the image's edges
        // rather than around them.
        Bitmap borderedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(borderedBitmap);

        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        // The 5-pixel stroke is centred on the rectangle's edge, so about half of it falls outside
        // the bitmap and only the inner part shows.
        paint.setStrokeWidth(5);
        paint.setColor(Color.WHITE);

        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.drawRect(rect, paint);

        return borderedBitmap;
    }
}
