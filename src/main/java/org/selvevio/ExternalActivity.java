/*
 * Runs a controller surface on the phone while ExternalDisplay reports a surface on a second
 * screen, passing both the surface and all input to native code. onCreate picks the pad view
 * (OriginalPad on Android 12 and later when its assets load, otherwise Pad) and puts it in a
 * fullscreen dialog that routes back, gamepad and joystick events to native methods.
 * surfaceChanged hands the surface to native code and shows the dialog. surfaceLost releases held
 * input, hides the dialog, clears the native surface and resets audio. Audio-device changes run in
 * order on a single worker thread.
 */
package org.selvevio;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.support.Main;

import io.avm.core.Loader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Drives an external display and shows a touch pad on the phone. */
public class ExternalActivity extends DrawerActivity implements ExternalDisplay.Listener {
  /**
   * Created in onCreate with this activity as listener; its surfaceChanged and surfaceLost
   * callbacks show and hide phonePad.
   */
  private ExternalDisplay external;
  /**
   * Built in onCreate; surfaceChanged and surfaceLost use it without a null check, so they rely on
   * onCreate having run first.
   */
  private Dialog phonePad;
  /**
   * Holds either an OriginalPad or a Pad; releasePad checks the runtime type to call the matching
   * release.
   */
  private View pad;
  /**
   * The audio picker now on screen, or null; showAudioMenu uses it to refuse a second picker while
   * one is showing.
   */
  private AlertDialog audioDialog;
  /**
   * One worker thread, so externalAudio calls stay off the UI thread and run in the order
   * submitted.
   */
  private final ExecutorService audioExecutor = Executors.newSingleThreadExecutor();

  static {
    // Loads the native library when the class initialises, before any native method below can be
    // called.
    System.loadLibrary("dmhost");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // OriginalPad is only tried on Android 12 (S) or later; an IOException from a missing theme or
    // bad atlas falls through to Pad below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      try {
        pad = new OriginalPad();
      } catch (IOException exception) {
        Log.w("nx2a-dual", "original overlay unavailable", exception);
      }
    }
    if (pad == null) pad = new Pad();
    phonePad =
        new Dialog(this, android.R.style.Theme_Material_NoActionBar_Fullscreen) {
          @Override
          public boolean dispatchKeyEvent(KeyEvent event) {
            // Back is always consumed: only the first key-down, not auto-repeats, sends an
            // all-zero input with the quick-menu flag true, and no back event ever reaches the
            // dialog, so it can't close this way.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
              if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                externalInput(0, 0, 0, 0, 0, true);
              }
              return true;
            }
            // Gamepad and D-pad keys go to native code first; the dialog's normal handling runs
            // only when native code returns false or the source matches neither.
            int source = event.getSource();
            return ((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                        || (source & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD)
                    && externalControllerKey(event)
                ? true
                : super.dispatchKeyEvent(event);
          }

          @Override
          public boolean dispatchGenericMotionEvent(MotionEvent event) {
            // Joystick and gamepad motion follows the same rule as keys: native code first,
            // default dispatch if it declines.
            int source = event.getSource();
            return ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                        || (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
                    && externalControllerMotion(event)
                ? true
                : super.dispatchGenericMotionEvent(event);
          }
        };
    // Stops taps outside or back presses from dismissing the pad; only surfaceLost and onDestroy
    // dismiss it.
    phonePad.setCancelable(false);
    phonePad.setContentView(pad);
    external = new ExternalDisplay(this, this);
    external.start();
    Main.Start(this);
    Loader.init(this);
  }

  @Override
  protected void onDestroy() {
    // Stops the display listener before dismissing dialogs; shutdown lets audio tasks already
    // queued finish but makes the executor reject any task submitted afterwards.
    if (external != null) external.stop();
    if (phonePad != null) phonePad.dismiss();
    if (audioDialog != null) audioDialog.dismiss();
    audioExecutor.shutdown();
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    // Releasing on pause sends neutral input (Pad) or a touch cancel (OriginalPad), so no button
    // stays held in native code while the app is paused.
    releasePad();
    super.onPause();
  }

  @Override
  public void surfaceChanged(Surface surface, int width, int height) {
    // Native code gets the new surface before the pad appears; show runs only once, but the flags
    // and layout are reapplied on every size change.
    externalSurface(surface);
    if (!phonePad.isShowing()) phonePad.show();
    // Clearing the dim flag keeps the activity behind the fullscreen dialog from being darkened.
    phonePad.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    phonePad.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    Log.i("nx2a-dual", "external surface " + width + "x" + height + "; phone pad shown");
  }

  @Override
  public void surfaceLost() {
    // Order matters: input is released while the pad is still attached, then the dialog goes, then
    // native code gets a null surface, and audio returns to device 0, the id the picker lists as
    // System default.
    releasePad();
    if (phonePad.isShowing()) phonePad.dismiss();
    externalSurface(null);
    audioExecutor.execute(() -> externalAudio(0));
  }

  private void releasePad() {
    if (pad instanceof Pad) ((Pad) pad).release();
    else if (pad instanceof OriginalPad) ((OriginalPad) pad).release();
  }

  /** Opens the audio-output picker on the UI thread. */
  @SuppressWarnings("unused")
  public void openAudioMenu() {
    // Callable from any thread; the picker is built and shown on the UI thread. Pad calls
    // showAudioMenu directly because its touch events already arrive there.
    runOnUiThread(this::showAudioMenu);
  }

  private void showAudioMenu() {
    AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    if (manager == null) return;
    // Only one picker at a time; a second request while one is showing does nothing.
    if (audioDialog != null && audioDialog.isShowing()) return;

    // labels and ids are parallel: the row at position i selects device ids.get(i). populate
    // rebuilds ids and the click listener reads them.
    List<String> labels = new ArrayList<>();
    List<Integer> ids = new ArrayList<>();
    ArrayAdapter<String> adapter =
        new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, labels);
    AlertDialog dialog =
        new AlertDialog.Builder(this)
            .setTitle("Audio output")
            .setSingleChoiceItems(
                adapter,
                -1,
                (clicked, which) -> {
                  // Guards against a click index outside ids.
                  if (which < 0 || which >= ids.size()) return;
                  int id = ids.get(which);
                  clicked.dismiss();
                  // The dialog closes at once; the device switch runs later on the audio thread,
                  // with 0 meaning System default.
                  audioExecutor.execute(() -> externalAudio(id));
                })
            .setNegativeButton("Cancel", null)
            .create();
    // Rebuilds the rows from the current output devices; it does nothing unless the dialog is
    // showing, because it reads the dialog's list view.
    Runnable populate =
        () -> {
          if (!dialog.isShowing()) return;
          List<String> nextLabels = new ArrayList<>();
          ids.clear();
          // Row 0 is always System default with id 0, whatever devices exist.
          nextLabels.add("System default");
          ids.add(0);
          for (AudioDeviceInfo device : manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Devices for which AudioChoices.name returns null get no row.
            String label = AudioChoices.name(device);
            if (label != null) {
              nextLabels.add(label);
              ids.add(device.getId());
            }
          }
          adapter.clear();
          adapter.addAll(nextLabels);
          ListView list = dialog.getListView();
          list.clearChoices();
          // The checked row is the position of the natively selected id in ids; e.g. ids [0, 7,
          // 12] and a native result of 12 checks row 2, while an id not listed leaves nothing
          // checked.
          int selected = ids.indexOf(externalAudioSelected());
          if (selected >= 0) list.setItemChecked(selected, true);
        };
    // Reruns populate whenever output devices are added or removed, so the list follows plugging
    // and unplugging.
    AudioDeviceCallback callback =
        new AudioDeviceCallback() {
          @Override
          public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            populate.run();
          }

          @Override
          public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            populate.run();
          }
        };
    // The callback is registered only once the dialog shows, with a main-looper handler so
    // populate runs on the UI thread; the dismiss listener unregisters it.
    dialog.setOnShowListener(
        dialogInterface -> {
          dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
          populate.run();
          manager.registerAudioDeviceCallback(callback, new Handler(Looper.getMainLooper()));
        });
    dialog.setOnDismissListener(
        dialogInterface -> {
          manager.unregisterAudioDeviceCallback(callback);
          // Clears the field only if it still points at this dialog, so a newer picker's reference
          // is kept.
          if (audioDialog == dialog) audioDialog = null;
        });
    // Assigned before show so the showing check above sees this dialog.
    audioDialog = dialog;
    dialog.show();
  }

  private static native void externalSurface(Surface surface);

  private static native void externalInput(
      long buttons, int leftX, int leftY, int rightX, int rightY, boolean quickMenu);

  private static native void externalAudio(int device);

  private static native int externalAudioSelected();

  private static native void externalHaptic();

  /**
   * Returns the overlay layout read by OriginalPad: four header values, nine values per control in
   * names order, then one visibility value.
   */
  private static native float[] externalOverlay(int width, int height);

  /**
   * Returns the menu image as width, height, then width times height ARGB pixels.
   */
  private static native int[] externalMenuPixels(int width, int height, int state);

  /**
   * Negative means no menu is open; OriginalPad reads individual bits of non-negative values.
   */
  private static native int externalMenuState();

  private static native boolean externalTouch(MotionEvent event);

  private static native boolean externalControllerKey(KeyEvent event);

  private static native boolean externalControllerMotion(MotionEvent event);

  /**
   * Draws theme sprites from a texture atlas at positions native code supplies each frame, or the
   * native menu image, and passes every touch straight to native code.
   */
  private final class OriginalPad extends View {
    /**
     * The position in this array is the control index: control i uses state slots 4 + i * 9
     * through 4 + i * 9 + 8, and the last entry is the one kept visible when visibility is 2.
     */
    private final String[] names = {
      "stick_l", "stick_r", "dpad", "a", "b", "x", "y", "l", "zl", "r", "zr",
      "minus", "plus", "ls", "rs", "menu"
    };
    /**
     * Index 0 holds the tablet theme, index 1 the phone theme; state[0] picks one per frame.
     */
    private final OverlayTheme[] themes = new OverlayTheme[2];
    private final Bitmap[] atlases = new Bitmap[2];
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Bitmap menuRaster;
    private int menuState = -1;
    /**
     * rasterState starts at -2, a value no menu state takes, so the first lookup always fetches
     * pixels.
     */
    private int rasterState = -2, rasterWidth, rasterHeight;

    /**
     * theme.tsv is opened once per theme and read from the start each time; a missing file or an
     * undecodable atlas throws, which onCreate turns into the Pad fallback.
     */
    OriginalPad() throws IOException {
      super(ExternalActivity.this);
      for (int index = 0; index < themes.length; index++) {
        try (InputStreamReader reader =
            new InputStreamReader(getAssets().open("overlay/theme.tsv"), "UTF-8")) {
          themes[index] = OverlayTheme.read(reader, index == 0 ? "tablet" : "phone");
        }
        try (InputStream image = getAssets().open("overlay/" + themes[index].image)) {
          atlases[index] = BitmapFactory.decodeStream(image);
          if (atlases[index] == null) throw new IOException("Invalid overlay atlas");
        }
      }
    }

    /**
     * Linear search; -1 for a control name not in names, and such sprites are skipped.
     */
    private int control(String name) {
      for (int index = 0; index < names.length; index++) if (names[index].equals(name)) return index;
      return -1;
    }

    /**
     * Maps a sprite's direction to the bit tested in a kind-3 control's buttons value; any other
     * name gives -1.
     */
    private int direction(String name) {
      return name.equals("right") ? 0
          : name.equals("left") ? 1
          : name.equals("down") ? 2
          : name.equals("up") ? 3
          : -1;
    }

    private void sprite(
        Canvas canvas,
        OverlayTheme theme,
        Bitmap atlas,
        OverlayTheme.Sprite item,
        float[] state,
        int index,
        float knobX,
        float knobY) {
      // In this control's block, offset + 1 and + 2 give the origin and offset + 8 a per-control
      // scale; state[1] is a global scale and state[2] an opacity.
      int offset = 4 + index * 9;
      // Scale is view height over the theme's design height times both scales; e.g. height 1080,
      // design height 720 and both scales 1 give 1.5.
      float scale = getHeight() / theme.designHeight * state[1] * state[offset + 8];
      float left = state[offset + 1] + knobX + item.x * scale;
      float top = state[offset + 2] + knobY + item.y * scale;
      // Opacity is state[2] times the theme alpha, clamped to 0..1 and mapped to 0..255; e.g. 0.8
      // times 0.5 gives 0.4, i.e. 102.
      paint.setAlpha(Math.round(Math.max(0f, Math.min(1f, state[2] * theme.alpha)) * 255f));
      // The source rectangle is the sprite's atlas area; its on-screen size is atlas size divided
      // by theme.scale times scale, e.g. 200 px, theme.scale 2 and scale 1.5 give 150 px.
      canvas.drawBitmap(
          atlas,
          new Rect((int) item.u, (int) item.v, (int) (item.u + item.width),
              (int) (item.v + item.height)),
          new RectF(left, top, left + item.width / theme.scale * scale,
              top + item.height / theme.scale * scale),
          paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawColor(Color.rgb(15, 18, 22));
      // Every frame schedules the next one, whichever way it returns: the view redraws every
      // 33 ms, about 30 frames per second, also while the overlay state is not ready.
      postInvalidateDelayed(33);
      // A valid frame has exactly 4 + 16 * 9 + 1 = 149 values; anything else, or a bad theme
      // index, leaves only the background this frame.
      float[] state = externalOverlay(getWidth(), getHeight());
      if (state == null || state.length != 4 + names.length * 9 + 1) return;
      int theme = (int) state[0];
      if (theme < 0 || theme >= themes.length) return;
      OverlayTheme model = themes[theme];
      Bitmap atlas = atlases[theme];
      menuState = externalMenuState();
      // Editor mode is a non-negative state with bit 17 set and bit 16 clear; any other
      // non-negative state draws only the menu, with no sprites.
      boolean editor = menuState >= 0 && (menuState & (1 << 17)) != 0 && (menuState & (1 << 16)) == 0;
      if (menuState >= 0 && !editor) {
        drawMenu(canvas, state);
        return;
      }
      // Pass 0 draws decor sprites and pass 1 the rest, so decor always sits under buttons and
      // knobs.
      for (int pass = 0; pass < 2; pass++) {
        for (OverlayTheme.Sprite item : model.sprites) {
          int index = control(item.control);
          if (index < 0) continue;
          // Visibility 0 hides every control and 2 keeps only the last one in names; editor mode
          // forces 1 so all show.
          int visibility = editor ? 1 : (int) state[4 + names.length * 9];
          if (visibility == 0 || visibility == 2 && index != names.length - 1) continue;
          if (item.state.equals("decor") != (pass == 0)) continue;
          int offset = 4 + index * 9;
          int kind = (int) state[offset];
          int buttons = (int) state[offset + 5];
          // A negative kind turns the control off for this frame.
          if (kind < 0) continue;
          int direction = direction(item.direction);
          // For kind 3 a sprite is held only if its direction bit is set, e.g. buttons 4 lights
          // "down" (bit 2); for other kinds any non-zero value means held.
          boolean held =
              kind == 3 ? (direction >= 0 && (buttons & (1 << direction)) != 0) : buttons != 0;
          // Decor and knob sprites always draw; other sprites draw only when their state name
          // matches held or idle.
          if (!item.state.equals("decor")
              && !item.state.equals("knob")
              && !item.state.equals(held ? "held" : "idle")) continue;
          float knobX = 0f, knobY = 0f;
          // The knob is moved by the native deflection times theme travel times scale; e.g. 0.5,
          // 40 and 1.5 move it 30 px.
          if (item.state.equals("knob")) {
            float scale = getHeight() / model.designHeight * state[1] * state[offset + 8];
            knobX = state[offset + 6] * model.travel * scale;
            knobY = state[offset + 7] * model.travel * scale;
          }
          sprite(canvas, model, atlas, item, state, index, knobX, knobY);
        }
      }
      if (editor) drawEditor(canvas, state, menuState);
    }

    /**
     * Pixels are fetched only when the menu state or view size changes. A buffer is rejected
     * unless its length is exactly 2 + width * height (e.g. 100 x 50 needs 5002); after a
     * rejection the cache keys stay old, so the next frame asks again. A bitmap of the same size
     * is reused, and setPixels skips the two header values.
     */
    private Bitmap menuRaster(int state) {
      int width = getWidth(), height = getHeight();
      if (menuRaster != null && rasterState == state && rasterWidth == width && rasterHeight == height) {
        return menuRaster;
      }
      int[] pixels = externalMenuPixels(width, height, state);
      if (pixels == null || pixels.length < 3 || pixels[0] <= 0 || pixels[1] <= 0
          || pixels.length != 2 + pixels[0] * pixels[1]) return null;
      if (menuRaster == null || menuRaster.getWidth() != pixels[0] || menuRaster.getHeight() != pixels[1]) {
        menuRaster = Bitmap.createBitmap(pixels[0], pixels[1], Bitmap.Config.ARGB_8888);
      }
      menuRaster.setPixels(pixels, 2, pixels[0], 0, 0, pixels[0], pixels[1]);
      rasterState = state;
      rasterWidth = width;
      rasterHeight = height;
      return menuRaster;
    }

    private void drawMenu(Canvas canvas, float[] state) {
      Bitmap raster = menuRaster(menuState);
      if (raster == null) return;
      float width = getWidth(), height = getHeight();
      // The menu is centred, 0.865 of the view height times the capped scale tall and at most 96%
      // of the width; e.g. 2000 x 1000 at scale 1 gives 950 x 865 with its top-left at (525,
      // 67.5).
      float scale = Math.min(state[1], 1.0635839f);
      float menuWidth = Math.min(height * 0.95f * scale, width * 0.96f);
      float menuHeight = height * 0.865f * scale;
      paint.setAlpha(255);
      canvas.drawBitmap(
          raster,
          null,
          new RectF(
              (width - menuWidth) / 2f,
              (height - menuHeight) / 2f,
              (width + menuWidth) / 2f,
              (height + menuHeight) / 2f),
          paint);
    }

    private void drawEditor(Canvas canvas, float[] state, int menuState) {
      Bitmap raster = menuRaster(menuState);
      if (raster == null) return;
      float width = getWidth(), height = getHeight();
      float scale = Math.min(state[1], 1.0635839f);
      // Bit 2 adds a grid every twentieth of the view height, e.g. 50 px lines on a 1000 px tall
      // view.
      if ((menuState & (1 << 2)) != 0) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, height * 0.001f));
        paint.setColor(Color.argb(51, 255, 255, 255));
        float step = height / 20f;
        for (float x = step; x < width; x += step) canvas.drawLine(x, 0, x, height, paint);
        for (float y = step; y < height; y += step) canvas.drawLine(0, y, width, y, paint);
      }
      // Bits 8 to 15 hold the selected control plus one, so 0 selects nothing (-1) and 3 selects
      // index 2.
      int selected = ((menuState >> 8) & 0xff) - 1;
      for (int index = 0; index < names.length; index++) {
        int offset = 4 + index * 9;
        float strokeWidth = Math.max(2f, height * 0.003f) * (index == selected ? 2f : 1f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(index == selected ? Color.rgb(255, 60, 142) : Color.argb(89, 255, 255, 255));
        // Each outline is centre plus or minus the half extents in offset + 3 and + 4, widened by
        // half the stroke so the stroke lies outside the box.
        canvas.drawRect(
            state[offset + 1] - state[offset + 3] - strokeWidth / 2f,
            state[offset + 2] - state[offset + 4] - strokeWidth / 2f,
            state[offset + 1] + state[offset + 3] + strokeWidth / 2f,
            state[offset + 2] + state[offset + 4] + strokeWidth / 2f,
            paint);
      }
      // Bit 19 stops after the grid and outlines, with no panel.
      if ((menuState & (1 << 19)) != 0) return;
      paint.setStyle(Paint.Style.FILL);
      paint.setAlpha(255);
      paint.setColor(Color.WHITE);
      float menuWidth = Math.min(height * 0.85f * scale, width * 0.96f);
      float menuHeight = height * 0.3f * scale;
      float left = (width - menuWidth) / 2f, top = height * 0.13f;
      // The panel shows the raster's top-left area at half its on-screen size, scaled up 2x and
      // clamped to the raster; e.g. an 850 px wide panel reads 425 source pixels.
      int sourceWidth = Math.min((int) (menuWidth / 2f), raster.getWidth());
      int sourceHeight = Math.min((int) (menuHeight / 2f), raster.getHeight());
      if (sourceWidth > 0 && sourceHeight > 0) {
        canvas.drawBitmap(
            raster,
            new Rect(0, 0, sourceWidth, sourceHeight),
            new RectF(left, top, left + menuWidth, top + menuHeight),
            paint);
      }
      // Bit 0 dims everything and draws a second strip from the raster, centred vertically.
      if ((menuState & 1) != 0) {
        canvas.drawColor(Color.argb(115, 0, 0, 0));
        float buttonWidth = Math.min(height * 0.75f * scale, width * 0.9f);
        left = (width - buttonWidth) / 2f;
        top = (height - menuHeight) / 2f;
        sourceWidth = Math.min((int) (buttonWidth / 2f), raster.getWidth());
        // The second strip starts two rows below the first one.
        int sourceTop = sourceHeight + 2;
        // Height is clamped to the rows left below sourceTop, so the source rectangle stays inside
        // the raster.
        sourceHeight = Math.min((int) (menuHeight / 2f), raster.getHeight() - sourceTop);
        if (sourceWidth > 0 && sourceHeight > 0) {
          canvas.drawBitmap(
              raster,
              new Rect(0, sourceTop, sourceWidth, sourceTop + sourceHeight),
              new RectF(left, top, left + buttonWidth, top + menuHeight),
              paint);
        }
      }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      // Every touch, moves included, goes to native code; invalidate redraws now as well as in the
      // 33 ms loop.
      boolean consumed = externalTouch(event);
      invalidate();
      return consumed;
    }

    void release() {
      // A synthetic cancel at (0, 0) lets native code drop any touch in progress; the event is
      // recycled after use.
      long now = SystemClock.uptimeMillis();
      MotionEvent cancel =
          MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
      externalTouch(cancel);
      cancel.recycle();
    }
  }

  /**
   * Fallback pad drawn from four parallel 20-entry arrays: label, button bit, and centre as
   * fractions of view width and height.
   */
  private final class Pad extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Maps each pointer id to the entry it touched down on; a finger keeps that entry until it
     * lifts, even when it slides away.
     */
    private final Map<Integer, Integer> captured = new HashMap<>();
    /**
     * Latest position of every pointer id; used for the stick and d-pad offsets.
     */
    private final Map<Integer, float[]> points = new HashMap<>();
    private final String[] labels = {
      "L", "ZL", "R", "ZR", "−", "+", "L3", "R3", "A", "B", "X", "Y", "✥", "↑", "→", "↓",
      "MENU", "L", "R", "Audio"
    };
    /**
     * Entries 12 to 19 add no bit here: the d-pad adds bits from its offset, the sticks give axes,
     * and menu and audio act on touch-down.
     */
    private final long[] bits = {
      1 << 6, 1 << 8, 1 << 7, 1 << 9, 1 << 11, 1 << 10, 1 << 4, 1 << 5, 1 << 0, 1 << 1, 1 << 2, 1 << 3,
      0, 0, 0, 0, 0, 0, 0, 0
    };
    private final float[] xs = {
      0.20f, 0.07f, 0.80f, 0.93f, 0.43f, 0.57f, 0.28f, 0.72f, 0.88f, 0.82f, 0.82f, 0.76f,
      0.25f, 0.25f, 0.30f, 0.25f, 0.50f, 0.11f, 0.65f, 0.50f
    };
    private final float[] ys = {
      0.19f, 0.19f, 0.19f, 0.19f, 0.10f, 0.10f, 0.45f, 0.45f, 0.62f, 0.76f, 0.48f, 0.62f,
      0.76f, 0.65f, 0.76f, 0.87f, 0.10f, 0.57f, 0.78f, 0.27f
    };

    Pad() {
      super(ExternalActivity.this);
      setFocusable(true);
      setWillNotDraw(false);
      setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      canvas.drawColor(Color.rgb(15, 18, 22));
      float width = getWidth(), height = getHeight();
      // Base radius is 6.4% of the shorter side, e.g. 69.12 px for 1080; the d-pad and both sticks
      // use 1.65 times that.
      float radius = Math.min(width, height) * 0.064f;
      paint.setTextAlign(Paint.Align.CENTER);
      paint.setTextSize(radius * 0.8f);
      paint.setStrokeWidth(Math.max(2f, radius * 0.06f));
      for (int index = 0; index < labels.length; index++) {
        // Entries 13-15 have no button of their own; their arrows are drawn inside the d-pad.
        if (index >= 13 && index <= 15) continue;
        float x = xs[index] * width, y = ys[index] * height;
        float current = (index == 12 || index == 17 || index == 18) ? radius * 1.65f : radius;
        // An entry is drawn pressed while any pointer is captured on it.
        boolean pressed = captured.containsValue(index);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setShader(
            new RadialGradient(
                x,
                y,
                current,
                pressed
                    ? new int[] {Color.rgb(170, 200, 220), Color.rgb(130, 165, 190), Color.rgb(85, 110, 130)}
                    : new int[] {Color.rgb(226, 226, 226), Color.rgb(186, 188, 190), Color.rgb(125, 127, 130)},
                null,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(x, y, current, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(x, y, current, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(35, 35, 35));
        paint.setTextSize(labels[index].length() > 2 ? radius * 0.48f : radius * 0.8f);
        if (index == 12) {
          canvas.drawText("↑", x, y - current * 0.48f + radius * 0.29f, paint);
          canvas.drawText("↓", x, y + current * 0.48f + radius * 0.29f, paint);
          canvas.drawText("←", x - current * 0.48f, y + radius * 0.29f, paint);
          canvas.drawText("→", x + current * 0.48f, y + radius * 0.29f, paint);
          continue;
        }
        if (index == 17 || index == 18) {
          // The omnidirectional indicator remains centered when idle and follows
          // the active finger when captured, clamped inside its drawn circle.
          float offsetX = 0, offsetY = 0;
          for (Map.Entry<Integer, Integer> entry : captured.entrySet()) {
            if (entry.getValue() != index) continue;
            float[] point = points.get(entry.getKey());
            if (point == null) break;
            offsetX = point[0] - x;
            offsetY = point[1] - y;
            break;
          }
          // The dot is clamped to 0.55 of its circle; e.g. radius 114 px allows about 62.7 px.
          float distance = (float) Math.hypot(offsetX, offsetY);
          float reach = current * 0.55f;
          if (distance > reach) {
            offsetX *= reach / distance;
            offsetY *= reach / distance;
          }
          paint.setColor(Color.argb(110, 55, 55, 55));
          canvas.drawCircle(x + offsetX, y + offsetY, radius * 0.35f, paint);
          paint.setColor(Color.WHITE);
          paint.setTextSize(radius * 0.48f);
          canvas.drawText(labels[index], x + offsetX, y + offsetY + radius * 0.17f, paint);
          continue;
        }
        canvas.drawText(labels[index], x, y + radius * 0.29f, paint);
      }
    }

    /**
     * Picks the nearest centre among the circles containing the point, so overlapping circles go
     * to the closest; the d-pad and sticks reach 1.65 times the radius, others 1.15, and entries
     * 13 to 15 are never hit.
     */
    private int hit(float px, float py) {
      float width = getWidth(), height = getHeight();
      float radius = Math.min(width, height) * 0.064f;
      float best = Float.MAX_VALUE;
      int hit = -1;
      for (int index = 0; index < labels.length; index++) {
        float dx = px - xs[index] * width, dy = py - ys[index] * height;
        float distance = (index >= 17 ? 1.65f : 1.15f) * radius;
        float squared = dx * dx + dy * dy;
        if (index >= 13 && index <= 15) continue;
        if (index == 12) distance = radius * 1.65f;
        if (index == 19) distance = radius * 1.15f;
        if (squared <= distance * distance && squared < best) {
          hit = index;
          best = squared;
        }
      }
      return hit;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
      int action = event.getActionMasked();
      int pointerIndex = event.getActionIndex();
      int pointer = event.getPointerId(pointerIndex);
      // Only a touch-down captures an entry; a finger landing outside every circle drives nothing
      // until it lifts.
      if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
        int button = hit(event.getX(pointerIndex), event.getY(pointerIndex));
        if (button >= 0) captured.put(pointer, button);
        // Haptics fire for the d-pad, both sticks and audio; menu sends the quick-menu flag at
        // once and audio opens the picker, though both stay captured with no bits.
        if (button == 12 || button >= 17) externalHaptic();
        if (button == 16) externalInput(0, 0, 0, 0, 0, true);
        if (button == 19) showAudioMenu();
      }
      // Positions are refreshed for every pointer on every event, so moves update the d-pad and
      // sticks.
      for (int index = 0; index < event.getPointerCount(); index++) {
        points.put(
            event.getPointerId(index), new float[] {event.getX(index), event.getY(index)});
      }
      // The lifted pointer is dropped before the state below is built, so the input sent no longer
      // includes it.
      if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
        captured.remove(pointer);
        points.remove(pointer);
      }
      if (action == MotionEvent.ACTION_CANCEL) {
        release();
        return true;
      }
      int lx = 0, ly = 0, rx = 0, ry = 0;
      // Stick offsets are divided by 10.56% of the shorter side, e.g. 114 px for 1080.
      float stickRange = Math.min(getWidth(), getHeight()) * 0.1056f;
      long buttons = 0;
      for (Map.Entry<Integer, Integer> entry : captured.entrySet()) {
        int button = entry.getValue();
        buttons |= bits[button];
        if (button == 12) {
          float[] point = points.get(entry.getKey());
          if (point != null) {
            // The d-pad adds whatever bits PadMath.direction returns for the finger's offset,
            // scaled by stickRange.
            buttons |=
                PadMath.direction((point[0] - xs[button] * getWidth()) / stickRange,
                    (point[1] - ys[button] * getHeight()) / stickRange);
          }
        }
        if (button == 17 || button == 18) {
          float[] point = points.get(entry.getKey());
          if (point == null) continue;
          float dx = (point[0] - xs[button] * getWidth()) / stickRange;
          float dy = (point[1] - ys[button] * getHeight()) / stickRange;
          // Deflection is clamped to unit length, then scaled to plus or minus 32767 with y
          // flipped so up is positive; a finger half a range above centre gives ly 16383.
          float magnitude = (float) Math.hypot(dx, dy);
          if (magnitude > 1f) {
            dx /= magnitude;
            dy /= magnitude;
          }
          if (button == 17) {
            lx = (int) (dx * 32767f);
            ly = (int) (-dy * 32767f);
          } else {
            rx = (int) (dx * 32767f);
            ry = (int) (-dy * 32767f);
          }
        }
      }
      // The whole state is sent on every event, not just changes.
      externalInput(buttons, lx, ly, rx, ry, false);
      invalidate();
      return true;
    }

    /**
     * Forgets all pointers and sends neutral input, so nothing stays pressed after pause, surface
     * loss or a cancel.
     */
    void release() {
      captured.clear();
      points.clear();
      externalInput(0, 0, 0, 0, 0, false);
      invalidate();
    }
  }
}
