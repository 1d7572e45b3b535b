/*
 * Shows the details of one packet (duration, price, discount, extra notes) chosen through intent
 * extras, and runs its purchase. onCreate looks the packet up through PacketManager, turns it into
 * a PacketItem with PacketItemFactory and binds it to the views. A buy tap starts the purchase,
 * posts a PurchaseRequestEvent, slides a curtain over the screen and fades in a spinner. AppEvent
 * callbacks then finish the activity with a result or slide the curtain back. The purchaseState
 * field decides which events, back presses and refreshes take effect, and progressAnimator holds
 * the one curtain animation, which is detached before each new one starts.
 */
package com.veldetia.smpl.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.CircularProgressDrawable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Layout;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bd.com.robi.comptelfwd.smpl.R;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.PurchaseRequestEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.items.PacketItem;
import com.veldetia.smpl.items.PacketItemFactory;
import com.veldetia.smpl.layout.BalancePanel;
import com.veldetia.smpl.support.DisplayUtil;
import com.veldetia.smpl.support.ErrorCodeRegistry;
import com.veldetia.smpl.support.NetworkHelper;
import com.veldetia.smpl.support.PhoneNumberHelper;
import com.veldetia.smpl.pojo.Packet;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PurchasePacketActivity extends AppCompatActivity {

    /**
     * PACKET_INFO and PURCHASE_UNSUCCESSFUL allow back presses and sync rebinding, while both
     * CONFIRMING states are the only ones in which buy results are accepted.
     */
    private enum PurchaseState {
      PACKET_INFO, PURCHASE_CONFIRMING, PURCHASE_CONFIRMING_DELAYED, PURCHASE_SUCCESSFUL, PURCHASE_UNSUCCESSFUL
   }

   /**
    * Run once the failure curtain animation has ended, to restore the interactive screen.
    */
   interface PurchaseCallback {
      void onTransitionComplete();
   }

   RelativeLayout rootLayout;
   RelativeLayout headerPanel;

   BalancePanel balancePanel;

   private RelativeLayout watermarkFrame;
   private ImageView watermarkImage;
   private TextView watermarkTitle;

   private RelativeLayout durationFrame;
   private TextView durationInstances;
   private TextView durationSeparator;
   private TextView durationValue;
   private TextView durationUnit;

   private RelativeLayout priceFrame;
   private FrameLayout discountFrame;
   private TextView discountText;
   private TextView priceCurrencyLeft;
   private TextView priceValue;
   private TextView priceCurrencyRight;
   private RelativeLayout originalPriceFrame;
   private TextView originalPrice;

   private RelativeLayout extraInfoFrame;
   private TextView extraInfoText;
   ImageView extraInfoMore;

   private Button buyButton;
   private View.OnClickListener buyClickListener;

   /**
    * Its height is animated by progressAnimator, from the header height up to nearly full screen
    * and back.
    */
   FrameLayout curtainFrame;
   FrameLayout progressFrame;
   /**
    * Unique packet id from the intent; on success it is also returned as the result data.
    */
   String packetMetadata;
   String actionType;
   /**
    * Optional extra; only a non-empty value is passed on to the purchase call.
    */
   String pokeAsset;
    PurchaseState purchaseState;
   /**
    * Curtain height animator for the current transition; cancelProgressAnimation detaches its
    * listeners before it is replaced.
    */
   ValueAnimator progressAnimator;

   /**
    * Created in onCreate and emptied in onDestroy, so posted callbacks cannot run after the
    * activity is destroyed.
    */
   private Handler uiHandler;
    /**
     * These three timings come from integer resources in onCreate and are shared by the forward
     * and reverse transitions.
     */
    long slideDurationMs;
    long fadeDurationMs;
    long fadeDelayMs;

   /**
    * Loaded once and reused each time the buy button is replayed; fill-after keeps its end state.
    */
   private Animation popOutAnimation;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_purchase_packet);

      rootLayout = findViewById(R.id.relative_layout_activity_purchase_packet_root);
      headerPanel = findViewById(R.id.relative_layout_activity_purchase_packet_header_panel);

      Toolbar toolbar = findViewById(R.id.toolbar_activity_purchase_packet_toolbar);
      setSupportActionBar(toolbar);
      TextView toolbarPhonenumber = toolbar.findViewById(R.id.text_view_toolbar_purchase_sim_number);
      Account account = Account.getInstance(this);
      // The account number is formatted by PhoneNumberHelper before it is shown in the toolbar.
      String formattedPhoneNumber = PhoneNumberHelper.validateNumber(this, account.phoneNumber);
      toolbarPhonenumber.setText(formattedPhoneNumber);

      balancePanel = findViewById(R.id.balance_panel_activity_purchase_packet_balance);

      watermarkFrame = findViewById(R.id.relative_layout_activity_purchase_packet_watermark_frame);
      watermarkImage = watermarkFrame.findViewById(R.id.image_viev_purchase_packet_watermark_image);
      watermarkTitle = watermarkFrame.findViewById(R.id.text_viev_purchase_packet_watermark_title);

      LinearLayout infoFrame = findViewById(R.id.relative_layout_activity_purchase_packet_info_frame);
      durationFrame = infoFrame.findViewById(R.id.relative_layout_purchase_packet_info_duration);
      durationInstances = durationFrame.findViewById(R.id.text_view_purchase_packet_info_duration_instances);
      durationSeparator = durationFrame.findViewById(R.id.text_view_purchase_packet_info_duration_sep);
      durationValue = durationFrame.findViewById(R.id.text_view_purchase_packet_info_duration_value);
      durationUnit = durationFrame.findViewById(R.id.text_view_purchase_packet_info_duration_unit);
      priceFrame = infoFrame.findViewById(R.id.relative_layout_purchase_packet_info_price);
      discountFrame = priceFrame.findViewById(R.id.frame_layout_purchase_packet_info_price_percentage);
      discountText = discountFrame.findViewById(R.id.text_view_new_ui_discount_percentage_capsule_text);
      priceCurrencyLeft = priceFrame.findViewById(R.id.text_view_purchase_packet_info_price_currency_left);
      priceValue = priceFrame.findViewById(R.id.text_view_purchase_packet_info_price_value);
      priceCurrencyRight = priceFrame.findViewById(R.id.text_view_purchase_packet_info_price_currency_right);
      originalPriceFrame = priceFrame.findViewById(R.id.relative_layout_purchase_packet_info_price_original_frame);
      originalPrice = priceFrame.findViewById(R.id.text_view_purchase_packet_info_price_original);

      extraInfoFrame = findViewById(R.id.relative_layout_activity_purchase_packet_extra_info_frame);
      extraInfoText = extraInfoFrame.findViewById(R.id.text_view_purchase_packet_extra_info_msg);
      extraInfoMore = extraInfoFrame.findViewById(R.id.image_view_purchase_packet_extra_info_more);
      // The inline extra text can be cut off, so the "more" icon shows the full text in a Snackbar
      // instead.
      extraInfoMore.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
                // Rebuilt from a fresh packet lookup, not taken from the currently bound text
                // view.
                String extraInfo = buildExtraInfoText();
            // An empty string means no extra note applies to this packet, so nothing is shown.
            if (!"".equals(extraInfo)) {
                Snackbar snackbar = Snackbar.make(rootLayout, extraInfo, Snackbar.LENGTH_LONG);
               TextView text = snackbar.getView().findViewById(R.id.snackbar_text);
               // Raising the line limit lets a long note show in full inside the Snackbar.
               text.setMaxLines(10);
               snackbar.show();
            }
         }
      });

      buyButton = findViewById(R.id.button_activity_purchase_packet_button);

      // Attached only through setBuyEnabled(true), so taps while a purchase is pending do nothing.
      buyClickListener = new View.OnClickListener() {
         @Override
         public void onClick(View v) {
               // The raw Packet is looked up again at tap time with the same id and action type
               // used for binding.
               Packet packet = PacketManager.getInstance(PurchasePacketActivity.this).findPacket(packetMetadata, actionType);

             // An empty pokeAsset is treated the same as a missing one and becomes null.
             if (pokeAsset !=null && !pokeAsset.isEmpty()) {
                 PacketManager.getInstance(PurchasePacketActivity.this).purchase(packet, pokeAsset);
             } else {
                 PacketManager.getInstance(PurchasePacketActivity.this).purchase(packet, null);
             }

             // Tells other subscribers that this purchase request came from the app screen.
             EventBus.getDefault().post(new PurchaseRequestEvent(PurchaseRequestEvent.PurchaseRequestEventType.PURCHASE_REQUEST_FROM_APP));

            // Set before the animations start, so back presses and SYNC_SUCCESS rebinding are
            // ignored while the result is pending.
            purchaseState = PurchaseState.PURCHASE_CONFIRMING;

            setActionBarVisible(false);
            setBuyEnabled(false);

            // Stops a previous transition from still resizing the curtain or fading the spinner.
            cancelProgressAnimation();
            // Grows the curtain from the header height to the screen height less DisplayUtil's
            // visible top; with a 200 px header, 1920 px screen and 72 px top it animates 200 to
            // 1848.
            progressAnimator = ValueAnimator
              .ofInt(
                headerPanel.getHeight(),
                DisplayUtil.getScreenHeight(PurchasePacketActivity.this) -
                  DisplayUtil.getVisibleTop(PurchasePacketActivity.this))
              .setDuration(slideDurationMs);
            progressAnimator.setInterpolator(
              AnimationUtils.loadInterpolator(PurchasePacketActivity.this, R.anim.custom_decelerate_interpolator));
            progressAnimator.addListener(new AnimatorListenerAdapter() {
               @Override
               public void onAnimationStart(Animator animation) {
                  setViewShown(curtainFrame, true);
               }
            });
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
               @Override
               public void onAnimationUpdate(ValueAnimator animation) {
                  int value = (Integer) animation.getAnimatedValue();
                  setViewHeight(curtainFrame, value);
               }
            });
            progressAnimator.start();

            // Alpha is reset to 0 before showing, so the spinner fades in after fadeDelayMs
            // instead of appearing at once.
            progressFrame.setAlpha(0);
            setViewShown(progressFrame, true);
            progressFrame
              .animate()
              .alpha(1)
              .setDuration(fadeDurationMs)
              .setStartDelay(fadeDelayMs)
              .setListener(null);
         }
      };
      setBuyEnabled(true);

      curtainFrame = findViewById(R.id.frame_layout_activity_purchase_packet_curtain);
      progressFrame = findViewById(R.id.frame_layout_activity_purchase_packet_progress_frame);
      ProgressBar progressSpinner = findViewById(R.id.progress_bar_activity_purchase_packet_progress_spinner);
      Resources resources = getResources();
      // The spinner drawable is built in code from dimension resources, using the accent colour on
      // a transparent background.
      float size = resources.getDimension(R.dimen.duration_indicator_spinner_size);
      float radius = resources.getDimension(R.dimen.duration_indicator_spinner_radius);
      float width = resources.getDimension(R.dimen.duration_indicator_spinner_stroke);
      int accentColor = ContextCompat.getColor(this, R.color.accent);
      CircularProgressDrawable spinnerDrawable = new CircularProgressDrawable(this);
      spinnerDrawable.setCenterRadius(radius);
      spinnerDrawable.setStrokeWidth(width);
      spinnerDrawable.setColorSchemeColors(accentColor);
      int transparentColor = ContextCompat.getColor(this, android.R.color.transparent);
      spinnerDrawable.setBackgroundColor(transparentColor);
      progressSpinner.setIndeterminateDrawable(spinnerDrawable);

       // Created on the main thread in onCreate, so posted runnables run on the UI thread.
       uiHandler = new Handler();

      Resources res = getResources();
      slideDurationMs = res.getInteger(R.integer.anim_purchase_slide_ms);
      fadeDurationMs = res.getInteger(R.integer.anim_purchase_fade_ms);
       fadeDelayMs = res.getInteger(R.integer.anim_purchase_fade_delay_ms);
      popOutAnimation = AnimationUtils.loadAnimation(this, R.anim.pop_out);
      popOutAnimation.setFillAfter(true);
      // The overshoot gives the button a bounce, and the 250 ms start offset delays it after the
      // screen appears.
      popOutAnimation.setInterpolator(new OvershootInterpolator(1.5f));
      popOutAnimation.setStartOffset(250L);

      // EventBus rejects registering the same subscriber twice, so registration is guarded.
      if (!EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().register(this);
      }

      // A missing id leaves packetMetadata null, which findPacket turns into a null item below.
      packetMetadata = getIntent().getStringExtra(MainActivity.PACKET_PURCHASE_METADATA);
      actionType = getIntent().getStringExtra(MainActivity.PACKET_ACTION_TYPE);
       pokeAsset = getIntent().getStringExtra(MainActivity.POKE_PURCHASE_METADATA_ASSET);

      purchaseState = PurchaseState.PACKET_INFO;

      // If the packet cannot be found, the activity finishes as cancelled with an error message,
      // and return skips all view setup.
      PacketItem packetItem = findPacket(packetMetadata, actionType);
      if (packetItem == null) {
         String message = getString(R.string.err_packet_not_available);
         finishWithResult(false, message);

         return;
      }

      // Starting layout: curtain and spinner hidden, up button shown, buy button live.
      setViewShown(curtainFrame, false);
      setViewShown(progressFrame, false);
      setActionBarVisible(true);
      balancePanel.updateContent();
      setBuyEnabled(true);
      bindPacket(packetItem);
      playButtonAnimation();
   }

   @Override
   protected void onDestroy() {
      // Drops pending posts, including a queued transition callback from a failed purchase.
      uiHandler.removeCallbacksAndMessages(null);

      if (EventBus.getDefault().isRegistered(this)) {
         EventBus.getDefault().unregister(this);
      }

      super.onDestroy();
   }

   @Override
   public void onBackPressed() {
      // In the confirming and successful states the press is swallowed, since super is not called;
      // users cannot leave mid-purchase.
      if (PurchaseState.PACKET_INFO.equals(purchaseState) || PurchaseState.PURCHASE_UNSUCCESSFUL.equals(purchaseState)) {
         finishWithResult(false, "");
      }
   }

   @Subscribe(threadMode = ThreadMode.MAIN)
   public void onEventMainThread(AppEvent event) {
         PacketItem packetItem;

      // event.type is cast to AppEventType; only the four cases below act, all others fall to
      // default.
      switch ((AppEvent.AppEventType) event.type) {
         case BALANCE_SUCCESS:
            balancePanel.updateContent();
            break;
         // After a sync the packet is looked up again and rebound, but only when no purchase is in
         // progress; if it has vanished the screen closes with an error.
         case SYNC_SUCCESS:
            if (PurchaseState.PACKET_INFO.equals(purchaseState) || PurchaseState.PURCHASE_UNSUCCESSFUL.equals(purchaseState)) {
               packetItem = findPacket(packetMetadata, actionType);
               if (packetItem == null) {
                  String message = getString(R.string.err_packet_not_available);
                  finishWithResult(false, message);

                  return;
               }
               balancePanel.updateContent();
               bindPacket(packetItem);
            }
            break;

         case BUY_SUCCESS:
            // Buy results outside the confirming states are ignored, so a repeated or stray result
            // cannot finish the screen twice.
            if (!PurchaseState.PURCHASE_CONFIRMING.equals(purchaseState) && !PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(
              purchaseState)) {
               break;
            }
            // Set before finishWithResult so that it skips the exit transition.
            purchaseState = PurchaseState.PURCHASE_SUCCESSFUL;
            setViewShown(progressFrame, false);
            finishWithResult(true, packetMetadata);
            break;
         case BUY_FAILED:
            if (!PurchaseState.PURCHASE_CONFIRMING.equals(purchaseState) && !PurchaseState.PURCHASE_CONFIRMING_DELAYED.equals(
              purchaseState)) {
               break;
            }
            purchaseState = PurchaseState.PURCHASE_UNSUCCESSFUL;

            // The failure code and message are read from ErrorCodeRegistry's current config.
            final String errorName = ErrorCodeRegistry.getInstance().getConfig().code;
            final String errorMessage = ErrorCodeRegistry.getInstance().getConfig().message;
            // A failure that is not a server error closes the screen with the message; a server
            // error keeps the user here, reverses the curtain and shows the message so they can
            // try again.
            if (!ErrorCodeRegistry.isServerError(PurchasePacketActivity.this,errorName)) {
               finishWithResult(false, errorMessage);
            } else {
                // Restores the state that the buy tap removed: up button, fresh balance, buy
                // listener and the button pop, then shows the error.
                final PurchaseCallback purchaseCallback = new PurchaseCallback() {
                    @Override
                    public void onTransitionComplete() {
                        setActionBarVisible(true);
                        balancePanel.updateContent();
                        setBuyEnabled(true);
                        playButtonAnimation();

                        Snackbar.make(rootLayout, errorMessage, Snackbar.LENGTH_LONG).show();
                    }
                };

               // Detaches the forward animator's listeners first so it stops resizing the curtain
               // while the reverse one runs.
               cancelProgressAnimation();
               progressFrame
                 .animate()
                 .alpha(0)
                 .setDuration(fadeDurationMs)
                 .setStartDelay(fadeDelayMs)
                 .setListener(null);
               // Reverse of the buy transition, shrinking the curtain from its current height back
               // to the header height.
               progressAnimator = ValueAnimator
                 .ofInt(curtainFrame.getHeight(), headerPanel.getHeight()).setDuration(
                   slideDurationMs);
               progressAnimator.setInterpolator(
                 AnimationUtils.loadInterpolator(PurchasePacketActivity.this, R.anim.custom_decelerate_interpolator));
               progressAnimator.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                     setViewShown(progressFrame, false);

                     // The callback is posted instead of run inline, so it runs on a later
                     // main-loop pass and is dropped if onDestroy has emptied the handler.
                     uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                           if (purchaseCallback != null) {
                              purchaseCallback.onTransitionComplete();
                           }
                        }
                     });
                  }
               });
               progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     int value = (Integer) animation.getAnimatedValue();
                     setViewHeight(curtainFrame, value);
                  }
               });
               progressAnimator.start();
            }
            break;
         default:
            break;
      }
   }

   private void setActionBarVisible(boolean visible) {
      // Shows or hides the toolbar's up button; used to block navigation while the curtain is up.
      getSupportActionBar().setDisplayHomeAsUpEnabled(visible);
      getSupportActionBar().setDisplayShowHomeEnabled(visible);
   }

   private void setBuyEnabled(boolean enabled) {
      // Disabling only removes the listener; the button stays visible and does not change its
      // look.
      buyButton.setOnClickListener(enabled ? buyClickListener : null);
   }

   final void playButtonAnimation() {
      // Replays the shared pop-out animation on the buy button.
      buyButton.startAnimation(popOutAnimation);
   }

   /**
    * Every state binds duration, price text, extra info and button style; they differ only in
    * currency labels and the discount and original-price parts. An unknown state leaves the views
    * as they are.
    */
   private void bindPacket(PacketItem packetItem) {
      switch (packetItem.state) {
         case PacketItem.STATE_REGULAR:
            bindDuration(packetItem);
            priceValue.setText(packetItem.priceText);
            setCurrencyVisibility(priceCurrencyLeft, priceCurrencyRight, packetItem.currencyPosition);
            setDiscountCapsule(false, null);
            setOriginalPrice(false, null);
            showExtraInfo(packetItem);
            styleRedeemButton(packetItem);
            break;
         case PacketItem.STATE_DISCOUNTED:
            bindDuration(packetItem);
            priceValue.setText(packetItem.priceText);
            setCurrencyVisibility(priceCurrencyLeft, priceCurrencyRight, packetItem.currencyPosition);
            setDiscountCapsule(true, packetItem.discountText);
            setOriginalPrice(true, packetItem.originalPriceText);
            showExtraInfo(packetItem);
            styleRedeemButton(packetItem);
            break;
         case PacketItem.STATE_FREE:
            bindDuration(packetItem);
            priceValue.setText(packetItem.priceText);
            setOriginalPrice(false, null);
            setDiscountCapsule(false, null);
            // INVISIBLE rather than GONE keeps the currency slots' space, so the price text does
            // not shift.
            priceCurrencyLeft.setVisibility(View.INVISIBLE);
            priceCurrencyRight.setVisibility(View.INVISIBLE);
            showExtraInfo(packetItem);
            styleRedeemButton(packetItem);
            break;
         case PacketItem.STATE_MULTI:
            bindDuration(packetItem);
            priceValue.setText(packetItem.priceText);
            setOriginalPrice(false, null);
            setDiscountCapsule(false, null);
            priceCurrencyLeft.setVisibility(View.INVISIBLE);
            priceCurrencyRight.setVisibility(View.INVISIBLE);
             showExtraInfo(packetItem);
             styleRedeemButton(packetItem);
            break;
         default:
            break;
      }
   }

   private void bindDuration(PacketItem packetItem) {
      // The instance count and separator are shown only for multi-instance purchases, e.g. "3"
      // before the duration.
      if (hasMultipleInstances(packetItem)) {
         durationInstances.setVisibility(View.VISIBLE);
         durationInstances.setText(String.valueOf(packetItem.units));
         durationSeparator.setVisibility(View.VISIBLE);
      }

      // Trimmed so stray spaces in the duration text do not change the layout.
      durationValue.setText(packetItem.durationText.trim());
      durationUnit.setText(packetItem.durationUnit);
   }

    private boolean hasMultipleInstances(PacketItem packetItem) {
      // True only for the purchase action with more than one unit; units 3 gives true, units 1 or
      // the redeem action gives false.
      return "com.veldetia.smpl.data.Item.ACTION_PURCHASE".equals(actionType) && packetItem.units > 1;
   }

   /**
    * The inline frame is shown only when there is text and the packet is a bundle or
    * multi-instance; otherwise it keeps its layout visibility.
    */
   private void showExtraInfo(final PacketItem packetItem) {
      String extraInfo = buildExtraInfoText();
      if (!"".equals(extraInfo)) {
         boolean showFrame;
         if (!hasMultipleInstances(packetItem) && !isBundle(packetItem)) {
            // roaming state is queried but does not decide visibility
            NetworkHelper.isRoaming(this);
            showFrame = false;
         } else {
            showFrame = true;
         }
         if (showFrame) {
            extraInfoFrame.setVisibility(View.VISIBLE);
            extraInfoText.setText(extraInfo);
             final TextView view = extraInfoText;
            // Ellipsis can only be checked after layout, so a one-time layout listener decides
            // whether the "more" icon appears.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
               public void onGlobalLayout() {
                  Layout layout = view.getLayout();
                  if (layout != null) {
                     // Removed after the first pass that has a Layout, so the check runs once per
                     // bind.
                     view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                     int lineCount = layout.getLineCount();
                     if (lineCount > 0) {
                        // A non-zero ellipsis count on the last line means the text was cut, which
                        // is when the full text is offered through the icon.
                        int ellipsisCount = layout.getEllipsisCount(lineCount - 1);
                        if (ellipsisCount > 0) {
                           extraInfoMore.setVisibility(View.VISIBLE);
                        }
                     }
                  }
               }
            });
         }
      }
   }

    /**
     * Chooses one message: bundle plus multi-instance, bundle alone, or multi-instance alone;
     * other packets, or a missing packet, give an empty string.
     */
    final String buildExtraInfoText() {
        String extraInfo = "";
       PacketItem packetItem = findPacket(packetMetadata, actionType);
       if (packetItem != null) {
          boolean isRoaming = NetworkHelper.isRoaming(this);
          if (isBundle(packetItem) && hasMultipleInstances(packetItem)) {
             // For units 3 this passes 3 as the count and 2 as the extra instances, with duration
             // text and unit joined without a space.
             extraInfo += (extraInfo.isEmpty() ? "" : ". ") + getString(
               R.string.text_purchase_packet_multi_bundle_extra_info,
               getString(R.string.action_active_packets),
               packetItem.units,
               resolvePacketTitle(packetItem),
               packetItem.durationText + packetItem.durationUnit,
               packetItem.units - 1);
          } else if (isBundle(packetItem)) {
             extraInfo += (extraInfo.isEmpty() ? "" : ". ") + getString(R.string.text_purchase_packet_bundle_extra_info,
               resolvePacketTitle(packetItem), getString(R.string.action_active_packets));
          } else if (hasMultipleInstances(packetItem)) {
             extraInfo += (extraInfo.isEmpty() ? "" : ". ") + getString(R.string.text_purchase_packet_extra_info, packetItem.units,
               packetItem.durationText + packetItem.durationUnit, packetItem.units - 1);
          }
       }
        return extraInfo;
   }

   private static boolean isBundle(PacketItem packetItem) {
      return packetItem.packetType == PacketManager.PacketType.BUNDLE;
   }

   /**
    * Prefers the packet's own non-empty display title and falls back to the title resource of its
    * packet type.
    */
   private String resolvePacketTitle(PacketItem packetItem) {
       String title;

       Packet packet = PacketManager.getInstance(this).findPacketById(packetItem.id);
       if (packet != null) {
           title = packet.getDisplayTitle();
           if (title != null && !title.isEmpty()) {
               return title;
           }
       }

       return getString(packetItem.packetType.getTitleRes());
   }

   private static void setCurrencyVisibility(TextView currencyLeft, TextView currencyRight, int currencyPos) {
      // position 1 places the currency on the left of the price
      boolean isCurrencyLeft = currencyPos == 1;
      // Any position other than 1, such as 0 or 2, shows the currency on the right.
      currencyLeft.setVisibility(isCurrencyLeft ? View.VISIBLE : View.GONE);
      currencyRight.setVisibility(isCurrencyLeft ? View.GONE : View.VISIBLE);
   }

   private void setDiscountCapsule(boolean visible, String text) {
      // GONE removes the capsule from the layout; its text is set only when it is shown.
      int visibility = visible ? View.VISIBLE : View.GONE;
      discountFrame.setVisibility(visibility);

      if (visible) {
         discountText.setText(text);
      }
   }

   private void setOriginalPrice(boolean visible, String text) {
      int visibility = visible ? View.VISIBLE : View.GONE;
      originalPriceFrame.setVisibility(visibility);

      if (visible) {
         originalPrice.setText(text);
      }
   }

   private void styleRedeemButton(PacketItem packetItem) {
      // The redeem label and icon are used for the redeem action or when the price text equals the
      // "free" string; other packets keep the button as it is.
      if ("com.veldetia.smpl.data.Item.ACTION_REDEEM".equals(actionType) || getString(R.string.packet_price_free).equals(packetItem.priceText)) {
         buyButton.setText(R.string.text_purchase_packet_button_redeem);

         // The icon goes on the start side for left-to-right layouts and the end side when the
         // resource flag marks right-to-left.
         boolean isRtl  = getResources().getBoolean(R.bool.layout_direction_rtl);
         Drawable drawableStart = isRtl ? null : getResources().getDrawable(R.drawable.ic_redeem);
         Drawable drawableEnd = isRtl ? getResources().getDrawable(R.drawable.ic_redeem) : null;
         buyButton.setCompoundDrawablesWithIntrinsicBounds(drawableStart, null, drawableEnd, null);

      }
   }

   /**
    * Strips every listener from the current animator so its updates no longer touch the curtain,
    * and cancels both kinds of view animation on the spinner frame.
    */
   final void cancelProgressAnimation() {
      if (progressAnimator != null) {
         progressAnimator.removeAllUpdateListeners();
         progressAnimator.removeAllListeners();
      }

      if (progressFrame != null) {
         progressFrame.clearAnimation();
         progressFrame.animate().cancel();
      }
   }

   private static void setViewHeight(View view, int height) {
      // Changing the height field does not apply by itself, so requestLayout is needed for the new
      // height to show.
      view.getLayoutParams().height = height;
      view.requestLayout();
   }

   private static void setViewShown(View view, boolean shown) {
      int visibility = shown ? View.VISIBLE : View.GONE;
      // Visibility is set only when it differs from the current one.
      if (view.getVisibility() != visibility) {
         view.setVisibility(visibility);
      }
   }

   /**
    * The result extra carries packetMetadata on success, or the error text, possibly empty, on
    * cancellation.
    */
   private void finishWithResult(boolean success, String message) {
      if (success) {
         setResult(RESULT_OK, new Intent().putExtra("com.veldetia.smpl.page.PurchasePacketActivity.RESULT_EXTRA_DATA", message));
      } else {
         setResult(RESULT_CANCELED, new Intent().putExtra("com.veldetia.smpl.page.PurchasePacketActivity.RESULT_EXTRA_DATA", message));
      }

      finish();
      // Only a successful purchase closes without an exit transition, since the curtain already
      // covers the screen.
      if (PurchaseState.PURCHASE_SUCCESSFUL.equals(purchaseState)) {
         overridePendingTransition(0, 0);
      }
   }

   /**
    * A null id returns null without a lookup; a found Packet is converted to a PacketItem for
    * binding.
    */
   private PacketItem findPacket(String uniqueId, String actionType) {
      if (uniqueId != null) {
          Packet packet = PacketManager.getInstance(this).findPacket(uniqueId, actionType);
          if(packet != null) {
              return PacketItemFactory.toPacketItem(this, packet);
          }
      }

      return null;
   }
}
