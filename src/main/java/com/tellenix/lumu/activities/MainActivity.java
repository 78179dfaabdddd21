/*
 * Runs the app's main screen: a navigation drawer whose four rows switch between the settings,
 * films, measure and photo fragments in one container; an overlay (mNoLumuView) that covers the
 * measure and photo screens; and a tutorial pager that slides up on a launch where the
 * "initialized" preference is still false. The drawer click listener and onCreate record the
 * visible screen in mCurrentFragment. The drawer toggle reads it to fade the action bar in and to
 * set the title text. Fragments are found by fixed string tags, so activity results and wallpaper
 * preference changes reach the live settings, photo and measure fragments. Preference changes are
 * only listened for between onStart and onStop, and onDestroy stops a running connection.
 */
package com.tellenix.lumu.activities;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.tellenix.lumu.LumuApplication;
import com.tellenix.lumu.R;
import com.tellenix.lumu.adapters.DrawerMenuAdapter;
import com.tellenix.lumu.adapters.TutorialFragmentAdapter;
import com.tellenix.lumu.beans.DrawerMenuItem;
import com.tellenix.lumu.communication.ConnectionManager;
import com.tellenix.lumu.fragments.FilmsFragment;
import com.tellenix.lumu.fragments.LumuDialogFragment;
import com.tellenix.lumu.fragments.MeasureFragment;
import com.tellenix.lumu.fragments.PhotoFragment;
import com.tellenix.lumu.fragments.SettingsFragment;
import com.tellenix.lumu.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;

/**
 * Registers itself as the preference listener in onStart. Its callback reacts only to the two
 * wallpaper keys.
 */
public class MainActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
        
                private final static String TAG = MainActivity.class.getName();
                
                /**
                 * Names which screen is on top. onDrawerClosed and onDrawerSlide branch on these
                 * values to choose the title text and whether the bar fades.
                 */
                public enum FragmentType {
                        NOTES_FRAGMENT,
                        MEASURE_FRAGMENT,
                        SETTINGS_FRAGMENT,
                        PHOTO_FRAGMENT,
                        TUTORIAL_1,
                        TUTORIAL_2,
                        TUTORIAL_3,
                        TUTORIAL_4
                };
                
                /**
                 * Set to PHOTO_FRAGMENT in onCreate, in the same method that attaches the drawer
                 * listener, so the switch in onDrawerClosed always finds a value.
                 */
                private FragmentType mCurrentFragment;
                private DrawerLayout mDrawerLayout;
                private ActionBarDrawerToggle mDrawerToggle;
                private ListView mItemsListView;
                /**
                 * One drawable instance whose alpha is changed in place while the drawer slides.
                 * It starts fully transparent in onCreate.
                 */
                private Drawable mActionbarBackgroundDrawable;
                private Drawable mActionbarLogoDrawable;
                private Drawable mActionbarLogoWithTitleDrawable;
                /**
                 * Custom title view in the action bar. Its text and alpha are changed by the
                 * drawer toggle callbacks.
                 */
                private TextView mActionbarTitleView;
                private float mPrevOffset;
                private View mRightDrawer;
                /**
                 * Overlay over the measure and photo screens. showNoLumu and hideNoLumu set its
                 * visibility and alpha, and setClickListener sets its tap handler.
                 */
                private View mNoLumuView;
                /**
                 * Panel holding the tutorial pager. It is moved below the window by a translation
                 * equal to the decor view height while hidden, and translated to 0 to show.
                 */
                private View mTutorialView;
                private ViewPager mViewPager;
                private ImageView mNoLumuBackground;
                /**
                 * Default shared preferences. They supply the "initialized" flag and the blurred
                 * image path, and they send change callbacks while the activity is started.
                 */
                private SharedPreferences mPrefs;
                
                /**
                 * Drawer positions map to the items built in onCreate: 0 settings, 1 films, 2
                 * measure, 3 photo. A position outside 0–3 leaves fragment and tag null. Fragments are
                 * kept alive and reused: all four tags are hidden, then the chosen one is shown if
                 * it already exists, or added under its tag if not. The tag strings must match the
                 * ones used here, in onCreate, onActivityResult and onSharedPreferenceChanged.
                 */
                private AdapterView.OnItemClickListener mOnDrawerMenuItemClickListener = new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                                Fragment fragment = null;
                                String tag = null;
                                
                                // Highlights the tapped row. onCreate checks row 3 to match the
                                // photo screen it adds first, so the highlight and the visible
                                // screen agree from the start.
                                mItemsListView.setItemChecked( position, true );
                                
                                switch( position ) {
                                        case 0:
                                                fragment = new SettingsFragment();
                                                // Settings and films show no overlay. Hiding it
                                                // without animation also brings the action bar back
                                                // at once.
                                                hideNoLumu( false );
                                                mCurrentFragment = FragmentType.SETTINGS_FRAGMENT;
                                                mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
                                                tag = "SettingsFragment";
                                                break;

                                        case 1:
                                                fragment = new FilmsFragment();
                                                hideNoLumu( false );
                                                mCurrentFragment = FragmentType.NOTES_FRAGMENT;
                                                mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
                                                tag = "FilmsFragment";
                                                break;

                                        case 2:
                                                fragment = new MeasureFragment();
                                                // Measure shows the overlay at once and clears its
                                                // tap handler, so a tap on it runs nothing.
                                                showNoLumu( false );
                                                setClickListener( null );
                                                mCurrentFragment = FragmentType.MEASURE_FRAGMENT;
                                                mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
                                                tag = "MeasureFragment";
                                                break;

                                        case 3:
                                                fragment = new PhotoFragment();
                                                showNoLumu( false );
                                                // On the photo screen, a tap on the overlay fades it
                                                // out over 400 ms and shows the action bar again.
                                                setClickListener( new View.OnClickListener() {
                                                        
                                                        @Override
                                                        public void onClick( View v ) {
                                                                hideNoLumu( true );
                                                        }
                                                } );
                                                mCurrentFragment = FragmentType.PHOTO_FRAGMENT;
                                                // Photo keeps the drawer locked closed, as onCreate
                                                // does at start. The other three screens unlock it.
                                                mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
                                                tag = "PhotoFragment";
                                                break;
                                }
                                
                                // Each known tag is hidden in its own committed transaction. A tag
                                // with no fragment yet just commits an empty transaction. The
                                // commits run in order, before the show or add below.
                                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                                Fragment prevFragment = getFragmentManager().findFragmentByTag( "PhotoFragment" );
                                if ( prevFragment != null ) {
                                        fragmentTransaction.hide( prevFragment );
                                }
                                fragmentTransaction.commit();

                                fragmentTransaction = getFragmentManager().beginTransaction();
                                prevFragment = getFragmentManager().findFragmentByTag( "MeasureFragment" );
                                if ( prevFragment != null ) {
                                        fragmentTransaction.hide( prevFragment );
                                }
                                fragmentTransaction.commit();

                                fragmentTransaction = getFragmentManager().beginTransaction();
                                prevFragment = getFragmentManager().findFragmentByTag( "FilmsFragment" );
                                if ( prevFragment != null ) {
                                        fragmentTransaction.hide( prevFragment );
                                }
                                fragmentTransaction.commit();
                                
                                fragmentTransaction = getFragmentManager().beginTransaction();
                                prevFragment = getFragmentManager().findFragmentByTag( "SettingsFragment" );
                                if ( prevFragment != null ) {
                                        fragmentTransaction.hide( prevFragment );
                                }
                                fragmentTransaction.commit();
                                
                                fragmentTransaction = getFragmentManager().beginTransaction();
                                prevFragment = getFragmentManager().findFragmentByTag( tag );
                                // A screen that was already added is shown again and keeps its
                                // state. Only a first-time add gets the fade transition.
                                if ( prevFragment != null ) {
                                        fragmentTransaction.show( prevFragment );
                                }
                                else {
                                        fragmentTransaction.setTransition( FragmentTransaction.TRANSIT_FRAGMENT_FADE );
                                        // The new instance is only used when no fragment with
                                        // this tag exists yet. Otherwise it is thrown away.
                                        fragmentTransaction.add( R.id.main_activity_fragment_container, fragment, tag );
                                }
                                fragmentTransaction.commit();
                                
                                // Closing the drawer fires onDrawerClosed, which sets the title
                                // for the settings and films screens.
                                mDrawerLayout.closeDrawers();
                        }
                };
        
                /**
                 * Builds the action bar, the overlay background, the drawer menu and toggle,
                 * schedules the first-launch tutorial and adds the photo screen. Fields are
                 * assigned before the listeners that read them are attached.
                 */
                protected void onCreate( Bundle savedInstanceState ) {
                        // The screens are built below on every start, Photo first, so none is
                        // brought back from saved state: that would put a second Photo screen
                        // over the first, attached before this layout exists.
                        super.onCreate( null );

                        setContentView( R.layout.main_layout );
                        
                        mActionbarBackgroundDrawable = getResources().getDrawable( R.drawable.ab_background );
                        mActionbarLogoDrawable = getResources().getDrawable( R.drawable.ab_icon );
                        mActionbarLogoWithTitleDrawable = getResources().getDrawable( R.drawable.ab_icon_with_title );
                        
                        // Transparent at start, so the action bar shows nothing over the photo
                        // screen until a drawer slide raises the alpha.
                        mActionbarBackgroundDrawable.setAlpha( 0 );
                        getActionBar().setBackgroundDrawable( mActionbarBackgroundDrawable );
                        getActionBar().setDisplayShowTitleEnabled( false );
                        getActionBar().setDisplayShowCustomEnabled( true );
                        getActionBar().setIcon( mActionbarLogoDrawable );
                        View v = getLayoutInflater().inflate( R.layout.actionbar_title_layout, null );
                        getActionBar().setCustomView( v );
                        mActionbarTitleView = ( (TextView) v.findViewById( R.id.actionbar_title_layout_title ) );
                        // Invisible at start. onDrawerSlide raises its alpha with the slide offset
                        // on the measure and photo screens.
                        mActionbarTitleView.setAlpha( 0 );
                        mActionbarTitleView.setText( R.string.app_name );

                        mPrevOffset = 0;
                        
                        mNoLumuView = findViewById( R.id.main_layout_no_lumu );
                        mNoLumuBackground = (ImageView) findViewById( R.id.main_layout_no_lumu_image );
                        
                        mPrefs = PreferenceManager.getDefaultSharedPreferences( this );
                        
                        // Must run after mNoLumuBackground and mPrefs are assigned just above,
                        // since it reads the one and writes the other.
                        setNoLumuBackground();
                        
                        mItemsListView = (ListView) findViewById( R.id.main_activity_items_list );
                        
                        // One row per string in the array. Indices 0–3 get icons; any further row
                        // gets no setResourceId call. The order must match the positions handled
                        // in the drawer click listener.
                        String[] items = getResources().getStringArray( R.array.drawer_menu_items );
                        DrawerMenuItem[] menuItems = new DrawerMenuItem[items.length];

                        for ( int x = 0; x < items.length; x++ ) {
                                DrawerMenuItem menuItem = new DrawerMenuItem();
                                menuItem.setTitle( items[x] );
                                
                                switch( x ) {
                                        case 0:
                                                menuItem.setResourceId( R.drawable.ic_settings );
                                                break;
                                                
                                        case 1:
                                                menuItem.setResourceId( R.drawable.ic_notes );
                                                break;
                                                
                                        case 2:
                                                menuItem.setResourceId( R.drawable.ic_measure );
                                                break;
                                                
                                        case 3:
                                                menuItem.setResourceId( R.drawable.ic_photo );
                                                break;
                                }

                                menuItems[x] = menuItem;
                        }

                        DrawerMenuAdapter adapter = new DrawerMenuAdapter( getApplicationContext(), -1, menuItems );
                        mItemsListView.setAdapter( adapter );
                        mItemsListView.setOnItemClickListener( mOnDrawerMenuItemClickListener );
                        // Row 3 is checked to match the photo screen added at the end of this
                        // method.
                        mItemsListView.setItemChecked( 3, true );
                        
                        mDrawerLayout = (DrawerLayout) findViewById( R.id.main_activity_drawer_layout );
                        // Locked closed because the app opens on the photo screen, which keeps the
                        // drawer locked. The click listener unlocks it for other screens.
                        mDrawerLayout.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
                        
                        // Ties the action bar home icon to the drawer. Drawer events reach these
                        // overrides once setDrawerListener attaches the toggle below.
                        mDrawerToggle = new ActionBarDrawerToggle( this, mDrawerLayout, R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer ) {
                                
                                public void onDrawerOpened( View drawerView ) {
                                        super.onDrawerOpened( drawerView );
                                        // While the drawer is open the title reads the app name on
                                        // every screen.
                                        mActionbarTitleView.setText( R.string.app_name );
                                        invalidateOptionsMenu();
                                }
                                
                                public void onDrawerClosed( View drawerView )  {
                                        super.onDrawerClosed( drawerView );
                                        invalidateOptionsMenu();

                                        // Only settings and films set a title here. On measure and
                                        // photo the title keeps the app name from onDrawerOpened,
                                        // and its alpha fades back to 0 with the slide.
                                        switch( mCurrentFragment ) {
                                                case SETTINGS_FRAGMENT:
                                                        mActionbarTitleView.setText( R.string.action_settings );
                                                        break;
                                                        
                                                case NOTES_FRAGMENT:
                                                        mActionbarTitleView.setText( R.string.films );
                                                        break;
                                        }
                                }
                                
                                public void onDrawerSlide( View drawerView, float slideOffset ) {
                                        super.onDrawerSlide( drawerView, slideOffset );
                                        
                                        // slideOffset goes from 0 (closed) to 1 (open), so alpha
                                        // spans 0–255. For example, halfway gives 0.5 × 255 =
                                        // 127.5, which the int cast truncates to 127.
                                        int alpha = (int) ( slideOffset * 255 );
                                        
                                        // Only measure and photo fade the bar with the drawer. On
                                        // settings and films the bar keeps the alpha left by the
                                        // last slide on those screens.
                                        if ( mCurrentFragment == FragmentType.MEASURE_FRAGMENT || mCurrentFragment == FragmentType.PHOTO_FRAGMENT ) {
                                                mActionbarBackgroundDrawable.setAlpha( alpha );
                                                // The drawable is passed in again after its alpha
                                                // changes, so the bar redraws with the new value.
                                                getActionBar().setBackgroundDrawable( mActionbarBackgroundDrawable );
                                                mActionbarTitleView.setAlpha( slideOffset );
                                        }
                                }
                        };
                        
                        View sideMenu = findViewById( R.id.main_activity_side_menu );
                        sideMenu.setOnClickListener( new View.OnClickListener() {
                                
                                @Override
                                public void onClick( View v ) {
                                        // NOTE - yes, this is crappy, this prevents click-through behavior on side menu
                                }
                        } );

                        mTutorialView = findViewById( R.id.main_layout_tutorial );
                        mViewPager = (ViewPager) findViewById( R.id.main_activity_pager );
                        
                        // Read once, before layout, and captured as final. The layout callback
                        // therefore sees the launch-time value even after it stores true.
                        final boolean initialized = mPrefs.getBoolean( "initialized", false );
                        
                        // Waits for the first layout pass, when the decor view has a real height
                        // to move the tutorial panel off screen.
                        mTutorialView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

                                @Override
                                public void onGlobalLayout() {
                                        // Removed at the start so later layout passes neither push
                                        // the panel off screen again nor rerun the tutorial setup.
                                        MainActivity.this.mTutorialView.getViewTreeObserver().removeOnGlobalLayoutListener( this );

                                        int height = getWindow().getDecorView().getHeight();

                                        // Moves the panel down by the whole window height, just
                                        // out of view. This happens whether or not the tutorial
                                        // runs, so closeTutorial and the opening slide both start
                                        // from this offset.
                                        mTutorialView.setTranslationY( height );

                                        if ( !initialized ) {
                                                Bitmap originalBg = BitmapFactory.decodeResource( getResources(),
                                                                R.drawable.ic_background );
                                                
                                                // The bundled background is passed with 1 and -70 as
                                                // the contrast and brightness arguments to make the
                                                // tutorial backdrop.
                                                Bitmap darkenedBg = LumuApplication.changeBitmapContrastBrightness( originalBg, 1, -70 );

                                                BitmapDrawable bgDrawable = new BitmapDrawable( getResources(), darkenedBg );
                                                
                                                mTutorialView.setBackground( bgDrawable );

                                                TutorialFragmentAdapter tutorialFragmentAdapter = new TutorialFragmentAdapter( getFragmentManager() );
                                                mViewPager.setAdapter( tutorialFragmentAdapter );
                                                CirclePageIndicator pageIndicator = (CirclePageIndicator) findViewById( R.id.main_layout_circles );
                                                pageIndicator.setViewPager( mViewPager );

                                                // Slides the panel from its off-screen offset up to
                                                // 0 over 250 ms, starting after a 1000 ms delay.
                                                ObjectAnimator animator = ObjectAnimator.ofFloat( mTutorialView, "translationY", new float[] {
                                                                mTutorialView.getTranslationY(), 0 } );
                                                animator.setInterpolator( new DecelerateInterpolator() );
                                                animator.setDuration( 250 );
                                                animator.setStartDelay( 1000 );
                                                animator.start();

                                                // The action bar hides after 200 ms, before the
                                                // panel starts moving at the 1000 ms mark.
                                                mTutorialView.postDelayed( new Runnable() {
                                                        
                                                        @Override
                                                        public void run() {
                                                                getActionBar().hide();
                                                        }
                                                }, 200 );

                                                // Stores the flag so later launches skip the
                                                // tutorial. commit() writes it synchronously.
                                                SharedPreferences.Editor editor = mPrefs.edit();
                                                editor.putBoolean( "initialized", true );
                                                editor.commit();
                                        }
                                }
                        } );
                        
                        mDrawerLayout.setDrawerListener( mDrawerToggle );
                        
                        // Photo is the start screen. The tag given below is the one the drawer
                        // listener and onSharedPreferenceChanged look up.
                        mCurrentFragment = FragmentType.PHOTO_FRAGMENT;
                        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                        PhotoFragment fragment = new PhotoFragment();
                        fragmentTransaction.add( R.id.main_activity_fragment_container, fragment, "PhotoFragment" );
                        fragmentTransaction.commit();
                }
        
                public void toggleLumuRunning( View btn ) {
                }

                @Override
                protected void onStart() {
                        super.onStart();
                        
                        // Opens the analytics session here and closes it in onStop, so it spans
                        // the time the activity is started.
                        FlurryAgent.onStartSession( this, "YOUR_FLURRY_API_KEY" );
                        
                        // Unregistered in onStop, so wallpaper changes made while the activity is
                        // stopped do not reach this listener.
                        mPrefs.registerOnSharedPreferenceChangeListener( this );
                }

                @Override
                protected void onStop() {
                        super.onStop();
                        
                        FlurryAgent.onEndSession( this );
                        
                        mPrefs.unregisterOnSharedPreferenceChangeListener( this );
                }
                
                @Override
                protected void onPostCreate( Bundle savedInstanceState ) {
                        super.onPostCreate( savedInstanceState );
                        
                        // Sync the toggle state after onRestoreInstanceState has occurred.
                        mDrawerToggle.syncState();
                }
                
                @Override
                public void onConfigurationChanged( Configuration newConfig ) {
                        super.onConfigurationChanged( newConfig );
                        // Forwarded so the drawer toggle can update its indicator for the new
                        // configuration.
                        mDrawerToggle.onConfigurationChanged( newConfig );
                }
                
                @Override
                public boolean onCreateOptionsMenu( Menu menu ) {
                        return super.onCreateOptionsMenu( menu );
                }
                
                @Override
                public boolean onOptionsItemSelected( MenuItem item ) {
                        // Home taps go to the drawer toggle first, which opens or closes the
                        // drawer. Other items fall through to the default handling.
                        return ( mDrawerToggle.onOptionsItemSelected( item ) || super.onOptionsItemSelected( item ) );
                }
        
                @Override
                protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
                        super.onActivityResult( requestCode, resultCode, data );
                        
                        // Results go only to the settings fragment, found by its tag. If it has
                        // not been added yet, the result is dropped.
                        Fragment f = getFragmentManager().findFragmentByTag( "SettingsFragment" );
                        if ( f != null ) {
                                f.onActivityResult( requestCode, resultCode, data );
                        }
                }
                
                // Volume keys are swallowed; every key event is reported as handled.
                @Override
                public boolean onKeyDown( int keyCode, KeyEvent event ) {
                   switch ( keyCode ) {
                           case KeyEvent.KEYCODE_VOLUME_UP:
                           case KeyEvent.KEYCODE_VOLUME_DOWN: {
                           break;
                           }

                           default:
                                   super.onKeyDown( keyCode, event );
                                   break;
                   }

                   return true;
                }

                @Override
                public void onSharedPreferenceChanged( SharedPreferences sharedPreferences, String key ) {
                        // Key names come from string resources and are compared ignoring case. Any
                        // other key is ignored.
                        if ( key.equalsIgnoreCase( getString( R.string.set_wallpaper_key ) ) || key.equalsIgnoreCase( getString( R.string.enable_wallpaper_blur_key ) ) ) {
                                FragmentManager manager = getFragmentManager();
                                
                                // Both wallpaper screens can exist at once, because fragments are
                                // hidden rather than removed. Each one found is refreshed.
                                PhotoFragment photoFragment = (PhotoFragment) manager.findFragmentByTag( "PhotoFragment" );
                                if ( photoFragment != null ) {
                                        photoFragment.setWallpaper();
                                }

                                MeasureFragment measureFragment = (MeasureFragment) manager.findFragmentByTag( "MeasureFragment" );
                                if ( measureFragment != null ) {
                                        measureFragment.setWallpaper();
                                }
                                
                                // The overlay background is reloaded too, since it comes from the
                                // blurred image preference.
                                setNoLumuBackground();
                        }
                }
                
                @Override
                protected void onDestroy() {
                        super.onDestroy();
                        
                        // Stops the connection if it is still running when the activity is
                        // destroyed.
                        ConnectionManager connectionManager = ConnectionManager.getInstance( getApplicationContext() );
                        if ( connectionManager.isLumuRunning() ) {
                                connectionManager.stopLumu();
                        }
                }
                
                //////////////////////////////////////////////////////////////////////
                // Public interface
                //////////////////////////////////////////////////////////////////////
                
                public void setNoLumuBackground() {
                        // The preference holds a URI string. When it is absent, the bundled
                        // background is used.
                        String filePath = mPrefs.getString( getString( R.string.blured_image_key ), null );

                        if ( filePath == null ) {
                                mNoLumuBackground.setBackgroundResource( R.drawable.ic_background );
                        }
                        else {
                                Bitmap b;

                                // try-with-resources closes the stream after decoding. A URI that
                                // cannot be opened throws an IOException and takes the catch path.
                                try ( InputStream in = getContentResolver().openInputStream( Uri.parse( filePath ) ) ) {
                                        b = BitmapFactory.decodeStream( in );

                                        mNoLumuBackground.setBackground( new BitmapDrawable( getResources(), b ) );
                                }
                                catch( IOException e ) {
                                        // A stored file that is gone or unreadable leaves the default.
                                        mNoLumuBackground.setBackgroundResource( R.drawable.ic_background );
                                }
                        }
                }
                
                public void handleStartLumu() {

                }

                public void handleStopLumu() {
                        
                }

                public void handleReceivedData( double value, String debugInfo ) {
                }
                
                public boolean isDrawerOpen() {
                        // Checks the side menu view, the same view that gets the click-absorbing
                        // listener in onCreate.
                        return mDrawerLayout.isDrawerOpen( findViewById( R.id.main_activity_side_menu ) );
                }

                public void showDialog( Dialog d, String tag ) {
                        // Any dialog already shown under the tag is removed in the same
                        // transaction, so a tag shows at most one dialog. The back stack entry
                        // lets that transaction be popped. The dialog is made non-cancelable, so
                        // Back and outside taps do not close it.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        Fragment prev = getFragmentManager().findFragmentByTag( tag );
                        if ( prev != null ) {
                            ft.remove( prev );
                        }
                        
                        ft.addToBackStack( null );
                        LumuDialogFragment newFragment = new LumuDialogFragment( d );
                        newFragment.setCancelable( false );
                        newFragment.show( ft, tag );
                }
                
                public void dismissDialog( String tag ) {
                        // The tagged fragment is cast to DialogFragment, so the tag must belong to
                        // a dialog. An absent tag does nothing.
                        DialogFragment prev = (DialogFragment) getFragmentManager().findFragmentByTag( tag );
                        if ( prev != null ) {
                                prev.dismiss();
                        }
                }

                public void closeTutorial() {
                        // Reverses the opening slide: moves the panel back below the window over
                        // 250 ms, then shows the action bar after 500 ms, once the slide has
                        // ended.
                        ObjectAnimator animator = ObjectAnimator.ofFloat( mTutorialView, "translationY", new float[] {
                                        mTutorialView.getTranslationY(), getWindow().getDecorView().getHeight() } );
                        animator.setInterpolator( new DecelerateInterpolator() );
                        animator.setDuration( 250 );
                        animator.start();
                        
                        mTutorialView.postDelayed( new Runnable() {
                                
                                @Override
                                public void run() {
                                        getActionBar().show();
                                }
                        }, 500 );
                }
                
                public void showNoLumu( boolean animate ) {
                        // Hides the action bar, then shows the overlay, either fading alpha from 0
                        // to 1 over 200 ms or setting it opaque at once.
                        getActionBar().hide();
                        
                        if ( mNoLumuView != null ) {
                                mNoLumuView.setVisibility( View.VISIBLE );
                        }
                        
                        if ( animate ) {
                                ObjectAnimator animator = ObjectAnimator.ofFloat( mNoLumuView, "alpha", new float[] { 0, 1 } );
                                animator.setDuration( 200 );
                                animator.start();
                        }
                        else {
                                mNoLumuView.setAlpha( 1 );
                        }
                }
                
                public void hideNoLumu( boolean animate ) {
                        // Shows the action bar first. The fade path sets the overlay GONE only
                        // when the 400 ms fade ends, so the overlay stays visible and takes taps
                        // while fading.
                        getActionBar().show();
                        if ( mNoLumuView != null ) {
                                if ( animate ) {
                                        ObjectAnimator animator = ObjectAnimator.ofFloat( mNoLumuView, "alpha", new float[] { 1, 0 } );
                                        animator.setDuration( 400 );
                                        animator.addListener( new Animator.AnimatorListener() {
                                                
                                                @Override
                                                public void onAnimationStart(Animator animation) {
                                                }
                                                
                                                @Override
                                                public void onAnimationRepeat(Animator animation) {
                                                }
                                                
                                                @Override
                                                public void onAnimationEnd(Animator animation) {
                                                        mNoLumuView.setVisibility( View.GONE );
                                                }
                                                
                                                @Override
                                                public void onAnimationCancel(Animator animation) {
                                                }
                                        } );
                                        
                                        animator.start();
                                }
                                else {
                                        mNoLumuView.setVisibility( View.GONE );
                                }
                        }
                }
                
                public void setClickListener( View.OnClickListener listener ) {
                        // Replaces the overlay's tap handler. Passing null clears it, as the
                        // measure screen does.
                        mNoLumuView.setOnClickListener( listener );
                }
                
                public boolean isNoLumuVisible() {
                        // True only while the overlay is VISIBLE. During a hide fade it still
                        // counts as visible until the fade ends and sets it GONE.
                        return ( mNoLumuView.getVisibility() == View.VISIBLE );
                }
        }
