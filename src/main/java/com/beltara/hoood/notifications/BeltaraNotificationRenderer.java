package com.beltara.hoood.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.BeltaraNotificationParser;
import com.beltara.hoood.BeltaraPrefManager;
import com.beltara.hoood.BeltaraRequest;
import com.beltara.hoood.R;
import com.beltara.hoood.images.BeltaraImageHelper;
import com.beltara.hoood.util.BeltaraLogUtils;
import com.beltara.hoood.util.BeltaraUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Renders push notifications in two forms. A single message uses custom collapsed and expanded
 * layouts. A multi-message pages through the "p" array with previous and next controls. Each
 * instance keeps the first icon and image it loads, so use a fresh renderer per notification.
 */
public class BeltaraNotificationRenderer {

    public static final String TAG = BeltaraNotificationRenderer.class.getSimpleName();
    private int mMultiMessageCount;
    private NotificationManager mNotificationManager;
    private Context mApplicationContext;
    private Bitmap mIconBitmap;
    private Bitmap mImageBitmap;
    private Resources mResources;
    private String mPackageName;

    public BeltaraNotificationRenderer(Context context) {

        mApplicationContext = context;

        // With a null context, the resources and package name stay null, and most methods return
        // early or return null.
        if (mApplicationContext != null) {

            mResources = mApplicationContext.getResources();
            mPackageName = BeltaraUtils.getAppPackageName(mApplicationContext);
        }
    }

    /**
     * Se encarga de crear la notificación
     * @param builder estilo de la notificación
     * @param notificationId id de la notificación
     * @param beltaraNotificationObject  datos de la notificación
     * @param isMultiMessage es Multimensaje?
     */
    private void buildNotification(NotificationCompat.Builder builder, int notificationId, BeltaraNotificationObject beltaraNotificationObject, boolean isMultiMessage) {
        BeltaraLogUtils.d(TAG, "buildNotification() [" + isMultiMessage + "]");

        if (mApplicationContext != null) {
            mNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

            // Single messages first cancel any shown notification with the same tag and record the
            // new one. Multi-message pages skip this, so re-notifying with the same id just
            // replaces the current page.
            if (!isMultiMessage) {
                cancel(beltaraNotificationObject, notificationId);
            }

            mNotificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Crea la notificación Multi-Mensaje
     * @param jsonObject JSON con todas lás esstructura de la notificación multi mensaje
     * @param firstNotificationObject Construccion del objeto de la notificación
     * @param multiMessageCount Número de mensajes para cargar el contenido de la notificación
     */
    public void createMultiMessageNotification(JSONObject jsonObject, BeltaraNotificationObject firstNotificationObject, int multiMessageCount) {
        BeltaraLogUtils.d(TAG, "createMultiMessageNotification() called with: jsonObject = [" + jsonObject + "]");

        // Messages are read only from the "p" array. Without it nothing is rendered.
        if (!jsonObject.has("p")) {
            BeltaraLogUtils.e("JSON doesn't have [p] object!");
            return;
        }

        try {
            // The caller's count drives paging for the first page. Later pages recompute it from
            // the stored array.
            mMultiMessageCount = multiMessageCount;
            renderMultiMessageNotification(createNotificationExtrasBundleFromJson(jsonObject), firstNotificationObject, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            BeltaraRequest.postCrash(e.getMessage());
            BeltaraLogUtils.e(TAG, e.getMessage());
        }
    }

    /**
     * Builds and shows a single message notification
     * @param beltaraNotificationObject datos de la notificación
     * @param isMulti si es multimensaje
     */
    public void renderSingleNotification(BeltaraNotificationObject beltaraNotificationObject, boolean isMulti) {

        BeltaraLogUtils.d(TAG, "renderSingleNotification() called with: beltaraNotificationObject = [" + beltaraNotificationObject + "]");
        // When the app uses its own custom layout, this method renders nothing. The app is
        // expected to call createCustomUserNotification instead.
        if (!BeltaraHoood.notification().isCustomLayout()) {
            int notificationId = beltaraNotificationObject.getNotificationId();
            buildNotification(notificationBuilder(notificationId, beltaraNotificationObject), notificationId, beltaraNotificationObject, isMulti);
        }
    }

    public void renderMultiMessageNotification(Bundle notificationExtras, int position) {
        renderMultiMessageNotification(notificationExtras, null, position);
    }

    /**
     * Construye una notificación multimensaje
     * @param notificationExtras Datos de la notificación
     * @param firstNotificationObject Mensaje inicial de la notificación
     * @param position  posición del mensaje
     */
    private void renderMultiMessageNotification(Bundle notificationExtras, BeltaraNotificationObject firstNotificationObject, int position) {
        BeltaraLogUtils.d(TAG, "renderMultiMessageNotification() called with: position = [" + position + "]");

        try {
            if (mApplicationContext == null)
                return;

            // The first render passes in the already parsed object. Later page changes pass null,
            // and the message is re-parsed from the JSON stored in the bundle at the requested
            // position.
            BeltaraNotificationObject beltaraNotificationObject = (firstNotificationObject == null) ? createNotificationObjectFromBundle(notificationExtras, position) : firstNotificationObject;

            // Checked before the builder, whose channel lookup reads the object.
            if (beltaraNotificationObject == null) {
                BeltaraLogUtils.e("BeltaraNotificationObject not created!");
                return;
            }

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mApplicationContext, createNotificationChannel(beltaraNotificationObject))
                    .setAutoCancel(true);

            int notificationId = getNotificationId(notificationExtras);

            notificationBuilder.setContentIntent(getIntentClickAction(0, beltaraNotificationObject));
            notificationBuilder.setDeleteIntent(getIntentDeleteAction(notificationId));
            notificationBuilder.setSmallIcon(getSmallIcon());
            notificationBuilder.setContentTitle(beltaraNotificationObject.getTitle());
            notificationBuilder.setContentText(beltaraNotificationObject.getDescription());
            notificationBuilder.setColor(getTextColor(beltaraNotificationObject.getAppNameColor(), "beltara_nc_name_color"));

            setStyle(beltaraNotificationObject, notificationExtras, notificationBuilder);

            buildNotification(notificationBuilder, notificationId, beltaraNotificationObject, true);
        } catch (JSONException e) {
            BeltaraLogUtils.e(e.getMessage());
            e.printStackTrace();
            BeltaraRequest.postCrash(e.toString());
        }
    }

    /**
     * Obtiene los parámetros de un multimensaje
     * @param notificationExtras Datos de la notificación
     * @param position  Posición del mensaje
     * @return Datos del mensaje multimensaje
     * @throws JSONException
     */
    private BeltaraNotificationObject createNotificationObjectFromBundle(Bundle notificationExtras, int position) throws JSONException {
        // The bundle holds the whole multi-message JSON as a string. Each page change parses it
        // again to reach the requested position.
        JSONObject object = new JSONObject(notificationExtras.getString("beltara_m_m_extras"));
        JSONArray array = object.getJSONArray("p");

        // The message count is reset here to the length of the stored "p" array. The page
        // arithmetic in both multi-message styles therefore uses the real array size when
        // rendering from a bundle.
        mMultiMessageCount = array.length();

        return BeltaraNotificationParser.createNotificationObject("p", array.getJSONObject(position));
    }

    /**
     * Crea un bundle con información de una notificación de tipo multi mensaje
     * @param jsonObject datos del mensaje
     * @return Bundle con los parámetros de la notificación multimensaje
     * @throws JSONException
     */
    private Bundle createNotificationExtrasBundleFromJson(JSONObject jsonObject) throws JSONException {

        Bundle notificationExtras = new Bundle();
        notificationExtras.putInt("beltara_m_m_index", 0);
        notificationExtras.putString("beltara_m_m_extras", (jsonObject != null) ? jsonObject.toString() : "");
        // The bundle does not hold the id key yet at this point, so getNotificationId returns a
        // fresh id from uptime. All later pages carry this id and replace the same notification.
        notificationExtras.putInt(".BELTARA_NOTIFICATION_ID", getNotificationId(notificationExtras));

        if (jsonObject != null){
            fetchImages(jsonObject.getJSONArray("p"));
        }
        return notificationExtras;
    }

    /**
     * Carga las imágenes de los mensajes en la caché
     * @param array arreglo de mensajes
     * @throws JSONException
     */
    private void fetchImages(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);

            // Requests each message's main image up front so the loader can cache it before the
            // user pages to that message. Messages without "o" or without "image" are skipped.
            if (object.has("o")) {
                JSONObject o = object.getJSONObject("o");
                if (o.has("image")) {
                    BeltaraHoood.getBeltaraLruImageLoader().getBitmapFromUrl(mApplicationContext, o.getString("image"), BeltaraImageHelper.MAIN);
                }
            }
        }
    }

    private void setStyle(BeltaraNotificationObject beltaraNotificationObject, Bundle notificationExtras, NotificationCompat.Builder notificationBuilder) {

        // Media style is used only when the object names a style and a media session is available.
        // Otherwise the custom decorated layout is used.
        if (!beltaraNotificationObject.getStyle().equals("") && BeltaraUtils.hasMediaSessionCompat()) {
            setMultiMessageMediaStyle(beltaraNotificationObject, notificationExtras, notificationBuilder);
        }  else {
            // Set styled text with DecoratedCustomViewStyle
            notificationBuilder.setStyle(setMultiMessageStyle(beltaraNotificationObject, notificationExtras, notificationBuilder));
        }
    }

    /**
     * Contruye la notificación con el Style Beltara.
     * @param notificationExtras  Parámetros de la notificación
     * @param notificationBuilder Constructor de la notificación
     * @return Estilo de la notificación
     */
    private NotificationCompat.DecoratedCustomViewStyle setMultiMessageStyle(BeltaraNotificationObject beltaraNotificationObject, Bundle notificationExtras, NotificationCompat.Builder notificationBuilder) {
        NotificationCompat.DecoratedCustomViewStyle style = new NotificationCompat.DecoratedCustomViewStyle();

        if (mApplicationContext != null) {

            int messageIndex = getMultiMessageIndex(notificationExtras);
            RemoteViews expandedView = createMultiMessageExpandedView(mApplicationContext, beltaraNotificationObject);

            setMultiMessageContent(expandedView, beltaraNotificationObject, getImage(beltaraNotificationObject.getImage()));

            // Set previous intent
            PendingIntent previousMessagePendingIntent = getPendingIntentForMultiMessageAction(mApplicationContext, notificationExtras,
                    (messageIndex - 1 + mMultiMessageCount) % mMultiMessageCount, 1);

            expandedView.setOnClickPendingIntent(R.id.previous_message, previousMessagePendingIntent);

            // Set next intent
            PendingIntent nextMessagePendingIntent = getPendingIntentForMultiMessageAction(mApplicationContext, notificationExtras,
                    (messageIndex + 1) % mMultiMessageCount, 2);

            expandedView.setOnClickPendingIntent(R.id.next_message, nextMessagePendingIntent);

            notificationBuilder.setCustomBigContentView(expandedView);

            // Sets the custom collapsed view, filled with the icon and the multi-message indicator.
            setMultiMessageCollapsedView(mApplicationContext, notificationBuilder, beltaraNotificationObject);

            // Alerting only once keeps paging silent, because each page re-notifies under the same
            // id.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSound(getSound(beltaraNotificationObject));
            notificationBuilder.setVibrate(getVibration(beltaraNotificationObject));

            setMultiMessageArrows(expandedView, beltaraNotificationObject);
        }
        return style;
    }

    /**
     * Configura los componentes gráficos de un layout de notificación
     * @param context Contexto de la apliación
     * @param notificationBuilder Constructor de la notificación
     */
    private void setMultiMessageCollapsedView(Context context, NotificationCompat.Builder notificationBuilder, BeltaraNotificationObject beltaraNotificationObject) {
        if (context != null) {
            RemoteViews collapsedView = createMultiMessageCollapsedView(context, beltaraNotificationObject);

            setMultiMessageContent(collapsedView, beltaraNotificationObject, getIcon(beltaraNotificationObject.getIcon()));
            setMultiMessageIndicatorIcon(collapsedView, beltaraNotificationObject);

            notificationBuilder.setCustomContentView(collapsedView);
        }
    }

    /**
     * Configura el contenido a ser mostrado en las flechas del multi mensaje.
     * Puede ser tanto un asset, como un recurso
     * @param remoteViews  Vistas remotas del layout
     * @param beltaraNotificationObject Datos de la notificación
     */
    private void setMultiMessageArrows(RemoteViews remoteViews, BeltaraNotificationObject beltaraNotificationObject) {
        try {
            // A local drawable named by the object takes priority. Then a remote bitmap is tried,
            // and finally the bundled arrow.
            if (beltaraNotificationObject.isLocalResource(beltaraNotificationObject.getMultiMessagePrevious())) {
                remoteViews.setImageViewResource(R.id.previous_message, getLocalResource(beltaraNotificationObject.getMultiMessagePrevious(), "drawable"));

            } else {
                Bitmap arrowPreviousBitmap = getBitmap(beltaraNotificationObject.getMultiMessagePrevious(), BeltaraImageHelper.ICON, false);

                if (arrowPreviousBitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.previous_message, arrowPreviousBitmap);

                } else {
                    remoteViews.setImageViewResource(R.id.previous_message, getLocalResource("beltara_multimessage_arrow_previous", "drawable"));
                }
            }

            if (beltaraNotificationObject.isLocalResource(beltaraNotificationObject.getMultiMessageNext())) {
                remoteViews.setImageViewResource(R.id.next_message, getLocalResource(beltaraNotificationObject.getMultiMessageNext(), "drawable"));

            } else {
                Bitmap arrowNextBitmap = getBitmap(beltaraNotificationObject.getMultiMessageNext(), BeltaraImageHelper.ICON, false);

                if (arrowNextBitmap != null) {
                    remoteViews.setImageViewBitmap(R.id.next_message, arrowNextBitmap);

                } else {
                    remoteViews.setImageViewResource(R.id.next_message, getLocalResource("beltara_multimessage_arrow_next", "drawable"));
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Configura el icono indicador del multimensaje
     * @param remoteViews  Vistas remotas del layout
     * @param beltaraNotificationObject Datos de la notificación
     */
    private void setMultiMessageIndicatorIcon(RemoteViews remoteViews, BeltaraNotificationObject beltaraNotificationObject) {
        // Resolved in the same order as the arrows: a named drawable, then a remote bitmap, then
        // the bundled indicator.
        if (beltaraNotificationObject.isLocalResource(beltaraNotificationObject.getMultiMessageIndicator())) {
            remoteViews.setImageViewResource(R.id.mm_icon, getLocalResource(beltaraNotificationObject.getMultiMessageIndicator(), "drawable"));

        } else {
            Bitmap multiMessageIndicatorBitmap = getBitmap(beltaraNotificationObject.getMultiMessageIndicator(), BeltaraImageHelper.ICON, false);

            if (multiMessageIndicatorBitmap != null) {
                remoteViews.setImageViewBitmap(R.id.mm_icon, multiMessageIndicatorBitmap);

            } else {
                remoteViews.setImageViewResource(R.id.mm_icon, getLocalResource("beltara_multimessage_indicator", "drawable"));
            }
        }
    }

    private int getMultiMessageIndex(Bundle notificationExtras) {
        // A bundle without an index, such as the first render, starts at message 0.
        if (!notificationExtras.containsKey("beltara_m_m_index"))
            return 0;

        return notificationExtras.getInt("beltara_m_m_index");
    }

    /**
     * Configura las vistas de un layout multimensaje
     *
     */
    private void setMultiMessageContent(RemoteViews multiMessageView, BeltaraNotificationObject beltaraNotificationObject, Bitmap bitmap) {
        String title = beltaraNotificationObject.getTitle();
        String description = beltaraNotificationObject.getDescription();

        multiMessageView.setTextViewText(R.id.message_title, title);
        setTextColor(multiMessageView, R.id.message_title, beltaraNotificationObject.getTitleColor(), "beltara_nc_title_color");

        multiMessageView.setTextViewText(R.id.message_subtitle, description);
        setTextColor(multiMessageView, R.id.message_subtitle, beltaraNotificationObject.getDescriptionColor(), "beltara_nc_text_color");

        // A missing bitmap shows the bundled placeholder, so the image slot is never left empty.
        if (bitmap == null) {
            multiMessageView.setImageViewResource(R.id.message_big_icon, R.drawable.placeholder);

        } else {
            multiMessageView.setImageViewBitmap(R.id.message_big_icon, bitmap);
        }
    }

    /**
     * Set notification style as multi-message media style
     *
     */
    private void setMultiMessageMediaStyle(BeltaraNotificationObject beltaraNotificationObject, Bundle notificationExtras, NotificationCompat.Builder notificationBuilder) {
        int messageIndex = getMultiMessageIndex(notificationExtras);

        if (mApplicationContext != null) {
            // Set previous intent
            PendingIntent previousMessagePendingIntent = getPendingIntentForMultiMessageAction(mApplicationContext, notificationExtras,
                    (messageIndex - 1 + mMultiMessageCount) % mMultiMessageCount, 1);

            // Set next intent
            PendingIntent nextMessagePendingIntent = getPendingIntentForMultiMessageAction(mApplicationContext, notificationExtras,
                    (messageIndex + 1) % mMultiMessageCount, 2);

            // Public visibility shows the full content on the lock screen.
            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // The order matters: setShowActionsInCompactView(0, 1) below refers to these two
            // actions by the order they were added.
            notificationBuilder.addAction(R.drawable.beltara_multimessage_arrow_previous, mApplicationContext.getString(R.string.beltara_nc_media_previous), previousMessagePendingIntent);
            notificationBuilder.addAction(R.drawable.beltara_multimessage_arrow_next, mApplicationContext.getString(R.string.beltara_nc_media_next), nextMessagePendingIntent);
            notificationBuilder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setShowActionsInCompactView(0, 1)
                    .setMediaSession(BeltaraHoood.getMediaSessionCompat().getSessionToken()));

            notificationBuilder.setLargeIcon(getImage(beltaraNotificationObject.getImage()));
            // Alerting only once keeps page changes from replaying sound or vibration for the same
            // notification id.
            notificationBuilder.setOnlyAlertOnce(true);
            notificationBuilder.setSound(getSound(beltaraNotificationObject));
            notificationBuilder.setVibrate(getVibration(beltaraNotificationObject));
        }
    }

    /**
     * Crea una notifiación Single Message de Beltara
     *
     * @param notificationId          id to notify
     * @param beltaraNotificationObject notification data
     * @return Notification builder
     */
    private NotificationCompat.Builder notificationBuilder(int notificationId, BeltaraNotificationObject beltaraNotificationObject) {
        BeltaraLogUtils.d(TAG, "buildNotification() notificationId: " + notificationId);
        RemoteViews collapsedView = buildCollapsedView(beltaraNotificationObject);
        RemoteViews expandedView = buildExpandedView(beltaraNotificationObject);

        // Color the notification on API 21 and below
        colorNotificationIfNeed(collapsedView, expandedView);

        PendingIntent clickIntent = getIntentClickAction(notificationId, beltaraNotificationObject);
        PendingIntent deleteIntent = getIntentDeleteAction(notificationId);

        NotificationCompat.Builder notification = new NotificationCompat.Builder(mApplicationContext, createNotificationChannel(beltaraNotificationObject))
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(beltaraNotificationObject.getTitle())
                .setSmallIcon(getSmallIcon())
                .setAutoCancel(true)
                .setColor(getTextColor(beltaraNotificationObject.getAppNameColor(), "beltara_nc_name_color"))
                .setCustomContentView(collapsedView)
                .setCustomBigContentView(expandedView)
                .setContentIntent(clickIntent)
                .setDeleteIntent(deleteIntent)
                .setOnlyAlertOnce(true)
                .setSound(getSound(beltaraNotificationObject))
                .setVibrate(getVibration(beltaraNotificationObject));

        // Add action buttons
        if (beltaraNotificationObject.getActions().length() > 0) {
            try {
                // The actions string is parsed as a JSON array. A parse error skips all buttons,
                // but the notification is still built.
                JSONArray actions = new JSONArray(beltaraNotificationObject.getActions());

                for (int i = 0; i < actions.length(); i++) {
                    // A missing title, action or url becomes an empty string, so every array entry
                    // still produces a button.
                    String title = actions.getJSONObject(i).has("title") ? actions.getJSONObject(i).getString("title") : "";
                    String action = actions.getJSONObject(i).has("action") ? actions.getJSONObject(i).getString("action") : "";
                    String url = actions.getJSONObject(i).has("url") ? actions.getJSONObject(i).getString("url") : "";

                    notification.addAction(R.drawable.ic_notification_small, title, getPendingIntentForButtonClickAction(notificationId, i, beltaraNotificationObject, action, url));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return notification;
    }

    /**
     * Crea la notificación con un layout personalizado por el usuario
     * @param collapsedView Layout de la entrada a la notificación
     * @param expandedView Layout completo de la notificación
     * @param beltaraNotificationObject  Datos de la notificación
     */
    public void createCustomUserNotification(RemoteViews collapsedView, RemoteViews expandedView, BeltaraNotificationObject beltaraNotificationObject) {
        BeltaraLogUtils.d(TAG, "createCustomUserNotification()");

        int notificationId = beltaraNotificationObject.getNotificationId();
        PendingIntent clickIntent = getIntentClickAction(notificationId, beltaraNotificationObject);
        PendingIntent deleteIntent = getIntentDeleteAction(notificationId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplicationContext, createNotificationChannel(beltaraNotificationObject))
                .setSmallIcon(getSmallIcon())
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setContentTitle(beltaraNotificationObject.getTitle())
                .setContentIntent(clickIntent)
                .setDeleteIntent(deleteIntent)
                .setAutoCancel(true)
                .setCustomContentView(collapsedView)
                .setOnlyAlertOnce(true)
                .setCustomBigContentView(expandedView)
                .setSound(getSound(beltaraNotificationObject))
                .setVibrate(getVibration(beltaraNotificationObject));

        buildNotification(builder, notificationId, beltaraNotificationObject, false);
    }

    /**
     * Construye el layout con base a los datos del mensaje
     * @param beltaraNotificationObject Datos de la notificación
     * @return  Layout de la entrada a la notificación
     */
    private RemoteViews buildCollapsedView(BeltaraNotificationObject beltaraNotificationObject) {
        BeltaraLogUtils.d(TAG, "buildCollapsedView()");
        RemoteViews collapsedLayout = createSingleMessageCollapsedView(beltaraNotificationObject);

        // An empty icon, title, description or image hides its view instead of leaving a blank
        // slot.
        if (beltaraNotificationObject.getIcon().length() > 0) {
            collapsedLayout.setImageViewBitmap(R.id.nc_icon, getIcon(beltaraNotificationObject.getIcon()));
        } else {
            collapsedLayout.setViewVisibility(R.id.nc_icon, View.GONE);
        }

        // Title
        if (beltaraNotificationObject.getTitle().length() > 0) {
            setTextColor(collapsedLayout, R.id.nc_title, beltaraNotificationObject.getTitleColor(), "beltara_nc_title_color");
            collapsedLayout.setTextViewText(R.id.nc_title, beltaraNotificationObject.getTitle());

        } else {
            collapsedLayout.setViewVisibility(R.id.nc_title, View.GONE);
        }

        // Description
        if (beltaraNotificationObject.getDescription().length() > 0) {
            setTextColor(collapsedLayout, R.id.nc_text, beltaraNotificationObject.getDescriptionColor(), "beltara_nc_text_color");
            collapsedLayout.setTextViewText(R.id.nc_text, beltaraNotificationObject.getDescription());

        } else {
            collapsedLayout.setViewVisibility(R.id.nc_text, View.GONE);
        }

        return collapsedLayout;
    }

    /**
     * Construye el layout con base a los datos del mensaje
     * @param beltaraNotificationObject Parámetros de la notificación
     * @return  Layout expandido de la notificación
     */
    private RemoteViews buildExpandedView(BeltaraNotificationObject beltaraNotificationObject) {
        BeltaraLogUtils.d(TAG, "buildExpandedView()");
        RemoteViews expandedLayout = createSingleMessageExpandView(beltaraNotificationObject);

        if (beltaraNotificationObject.getIcon().length() > 0) {
            expandedLayout.setImageViewBitmap(R.id.nc_icon, getIcon(beltaraNotificationObject.getIcon()));
        } else {
            expandedLayout.setViewVisibility(R.id.nc_icon, View.GONE);
        }

        // Title
        if (beltaraNotificationObject.getTitle().length() > 0) {
            setTextColor(expandedLayout, R.id.nc_title, beltaraNotificationObject.getTitleColor(), "beltara_nc_title_color");
            expandedLayout.setTextViewText(R.id.nc_title, beltaraNotificationObject.getTitle());

        } else {
            expandedLayout.setViewVisibility(R.id.nc_title, View.GONE);
        }

        // Description
        if (beltaraNotificationObject.getDescription().length() > 0) {
            setTextColor(expandedLayout, R.id.nc_text, beltaraNotificationObject.getDescriptionColor(), "beltara_nc_text_color");
            expandedLayout.setTextViewText(R.id.nc_text, beltaraNotificationObject.getDescription());

        } else {
            expandedLayout.setViewVisibility(R.id.nc_text, View.GONE);
        }

        // Images
        if (beltaraNotificationObject.getImage().length() > 0) {
            expandedLayout.setImageViewBitmap(R.id.nc_banner, getImage(beltaraNotificationObject.getImage()));
        } else {
            expandedLayout.setViewVisibility(R.id.nc_banner, View.GONE);
        }

        return expandedLayout;
    }

    /**
     * Define el layout que se debe utilizar para construir la notificación multimensaje
     * @param context Contexto de la aplicación
     * @param notificationObject Datos de la notificación
     * @return Es el layout de la vista de inicio de la notificación
     */
    private RemoteViews createMultiMessageCollapsedView(Context context, BeltaraNotificationObject notificationObject) {

        int collapsedLayoutId;
        int layoutType = notificationObject.getCLayout();

        // Layout type 1 or 2 selects a variant. Any other value, including 0, uses the _0 layout.
        if (layoutType == 1) {
            collapsedLayoutId = R.layout.multi_notify_collapsed_1;

        } else if (layoutType == 2) {
            collapsedLayoutId = R.layout.multi_notify_collapsed_2;

        } else {
            collapsedLayoutId = R.layout.multi_notify_collapsed_0;
        }

        // Multi-message layouts use the context's package name, while single-message layouts use
        // the package name resolved in the constructor.
        return new RemoteViews(context.getPackageName(), collapsedLayoutId);
    }

    /**
     * Se define el layout que utilizará la notificación
     * @param context Contexto de la aplicación
     * @param notificationObject Datos de la notificación
     * @return el layout con la vista de la notificación completa
     */
    private RemoteViews createMultiMessageExpandedView(Context context, BeltaraNotificationObject notificationObject) {

        int expandedLayoutId;
        int layoutType = notificationObject.getELayout();

        if (layoutType == 1) {
            expandedLayoutId = R.layout.multi_notify_expanded_1;

        } else if (layoutType == 2) {
            expandedLayoutId = R.layout.multi_notify_expanded_2;

        } else {
            expandedLayoutId = R.layout.multi_notify_expanded_0;
        }

        return new RemoteViews(context.getPackageName(), expandedLayoutId);
    }


    /**
     * Se define el layout que utilizará la notificación
     * @param beltaraNotificationObject Datos de la notificación
     * @return  el layout con la vista de la notificación
     */
    private RemoteViews createSingleMessageCollapsedView(BeltaraNotificationObject beltaraNotificationObject) {

        int collapsedLayoutId;
        int layoutType = beltaraNotificationObject.getCLayout();

        if (layoutType == 1) {
            collapsedLayoutId = R.layout.single_notify_collapsed_1;

        } else if (layoutType == 2) {
            collapsedLayoutId = R.layout.single_notify_collapsed_2;

        } else {
            collapsedLayoutId = R.layout.single_notify_collapsed_0;
        }

        return new RemoteViews(mPackageName, collapsedLayoutId);
    }

    /**
     * Se define el layout que utilizará la notificación
     * @param beltaraNotificationObject Datos de la notificación
     * @return  el layout con la vista de la notificación
     */
    private RemoteViews createSingleMessageExpandView(BeltaraNotificationObject beltaraNotificationObject) {

        int expandedLayoutId;
        int layoutType = beltaraNotificationObject.getELayout();

        // Expanded single-message layouts also have a type 3. Unknown values fall back to _0.
        if (layoutType == 1) {
            expandedLayoutId = R.layout.single_notify_expanded_1;

        } else if (layoutType == 2) {
            expandedLayoutId = R.layout.single_notify_expanded_2;

        } else if (layoutType == 3) {
            expandedLayoutId = R.layout.single_notify_expanded_3;

        } else {
            expandedLayoutId = R.layout.single_notify_expanded_0;
        }

        return new RemoteViews(mPackageName, expandedLayoutId);
    }


    /**
     * Create Notification channel by API
     *
     * @param beltaraNotificationObject notification data
     * @return Channel id
     */
    private String createNotificationChannel(BeltaraNotificationObject beltaraNotificationObject) {
        BeltaraLogUtils.d(TAG, "createNotificationChannel()");
        if (mApplicationContext != null) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isSilent = beltaraNotificationObject.getSilent() == 1;

                NotificationManager notificationManager = mApplicationContext.getSystemService(NotificationManager.class);
                // On Android O and later, channel sound, vibration and badge settings are fixed
                // once the channel is created. If the channel already exists it is returned as is,
                // and this object's sound and vibration do not change it.
                NotificationChannel channel = notificationManager.getNotificationChannel(isSilent ? (mPackageName + ".beltara.notification.channel.id.silent") : mPackageName + ".beltara.notification.channel.id");

                if (channel != null) {
                    return channel.getId();
                }

                // Silent and non-silent messages go to two separate channels, so each can keep its
                // own sound and vibration settings.
                channel = new NotificationChannel(isSilent ? (mPackageName + ".beltara.notification.channel.id.silent") : mPackageName + ".beltara.notification.channel.id",
                        isSilent ? "Beltara Push Silent" : "Beltara Push",
                        NotificationManager.IMPORTANCE_DEFAULT
                );

                channel.setDescription(isSilent ? "Beltara push notification silent channel" : "Beltara push notification channel");

                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build();

                channel.enableVibration(!isSilent);
                channel.setVibrationPattern(getVibration(beltaraNotificationObject));
                channel.setSound(getSound(beltaraNotificationObject), audioAttributes);
                channel.setShowBadge(!BeltaraHoood.getBuilder().isBadgeDisabled());

                notificationManager.createNotificationChannel(channel);

                return channel.getId();
            } else {
                // Channels do not exist before Android O. The id is only passed to the compat
                // builder there.
                return mPackageName + ".beltara.notification.channel.id";
            }
        }

        // Without a context there is no package name, so the id falls back to the bare suffix.
        return ".beltara.notification.channel.id";
    }

    /**
     * Establecer colores a las letras del título y el cuerpo del mensaje en API 21 o inferior
     * @param collapseView  layout de inicio de la notificación
     * @param expandedView  layout expandido
     */
    private void colorNotificationIfNeed(RemoteViews collapseView, RemoteViews expandedView) {
        BeltaraLogUtils.d(TAG, "colorNotificationIfNeed()");

        // Only API 21 and below get explicit title and text colors here. Later versions keep the
        // layout colors.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            collapseView.setTextColor(R.id.nc_title, mResources.getColor(R.color.nc_color_title));
            collapseView.setTextColor(R.id.nc_text, mResources.getColor(R.color.nc_color_text));

            expandedView.setTextColor(R.id.nc_title, mResources.getColor(R.color.nc_color_title));
            expandedView.setTextColor(R.id.nc_text, mResources.getColor(R.color.nc_color_text));
        }
    }

    /**
     * Intent principal al presionar la notificación sin botones
     * @param notificationId    id de la notificación
     * @param beltaraNotificationObject  Datos de la notificación
     * @return  Identificador del intent
     */
    private PendingIntent getIntentClickAction(int notificationId, BeltaraNotificationObject beltaraNotificationObject) {
        BeltaraLogUtils.d(TAG, "getIntentClickAction()");

        if (mApplicationContext != null) {
            Intent clickIntent = new Intent(mApplicationContext, BeltaraNotificationActions.class);
            clickIntent.setAction(BeltaraUtils.getPackage(mApplicationContext) + ".BELTARA_NOTIFICATION_ACTION_CLICK");
            clickIntent.putExtra("beltara_object", beltaraNotificationObject);
            // A request code of 0 is replaced with a random one. Otherwise several click intents
            // with id 0 would match one PendingIntent and share its extras.
            return PendingIntent.getBroadcast(mApplicationContext, notificationId == 0 ? new Random().nextInt() : notificationId, clickIntent, 0);
        }

        return null;
    }

    /**
     * Intent principal para los botones del mensaje
     * @param notificationId    Identificador de la notificación
     * @param index Posición del botón: 0 YES, 1 NO, otro CUSTOM
     * @param beltaraNotificationObject Datos de la notificación
     * @param singleAction Tipo de acción
     * @param url  Url del contenido
     * @return Identificador del intent
     */
    private PendingIntent getPendingIntentForButtonClickAction(int notificationId, int index, BeltaraNotificationObject beltaraNotificationObject, String singleAction, String url) {
        BeltaraLogUtils.d(TAG, "getPendingIntentForButtonClickAction() called with: notificationId = [" + notificationId + "], index = [" + index + "], singleAction = [" + singleAction + "], url = [" + url + "]");

        if (mApplicationContext != null) {
            Intent clickIntent = new Intent(mApplicationContext, BeltaraNotificationActions.class);
            String action;
            // The button position picks the broadcast action: 0 maps to YES, 1 to NO, and anything
            // else to CUSTOM.
            if (index == 0) {
                action = ".BELTARA_NOTIFICATION_BUTTON_ACTION_YES";
            } else if (index == 1) {
                action = ".BELTARA_NOTIFICATION_BUTTON_ACTION_NO";
            } else {
                action = ".BELTARA_NOTIFICATION_BUTTON_ACTION_CUSTOM";
            }

            clickIntent.setAction(BeltaraUtils.getPackage(mApplicationContext) + action);
            clickIntent.putExtra(".BELTARA_NOTIFICATION_ID", notificationId);

            // Only the first button (index 0) carries the full notification object. The other
            // buttons get just the id, action and url.
            if (index == 0) {
                clickIntent.putExtra("beltara_object", beltaraNotificationObject);
            }

            clickIntent.putExtra("actions", singleAction);
            clickIntent.putExtra("url", url);

            return PendingIntent.getBroadcast(mApplicationContext, notificationId, clickIntent, 0);
        }

        return null;
    }

    /**
     * Intent principal al eliminar el mensaje
     * @param notificationId id de la notificación
     * @return  Identificador del intent
     */
    private PendingIntent getIntentDeleteAction(int notificationId) {
        BeltaraLogUtils.d(TAG, "getIntentDeleteAction()");

        if (mApplicationContext != null) {
            Intent clickIntent = new Intent(mApplicationContext, BeltaraNotificationActions.class);
            clickIntent.setAction(BeltaraUtils.getPackage(mApplicationContext) + ".BELTARA_NOTIFICATION_ACTION_DELETE");

            return PendingIntent.getBroadcast(mApplicationContext, notificationId, clickIntent, 0);
        }

        return null;
    }

    /**
     * PendingIntent for showing previous or next message
     *
     */
    private PendingIntent getPendingIntentForMultiMessageAction(Context context, Bundle extras, int page, int direction) {
        if (mApplicationContext!=null) {
            Intent clickIntent = new Intent(BeltaraUtils.getPackage(mApplicationContext) + ".BELTARA_NOTIFICATION_ACTION_MULTI_MESSAGE")
                    .setClass(context, BeltaraNotificationActions.class);
            // Each button gets its own copy, so the other button's page cannot overwrite its own.
            Bundle pageExtras = new Bundle(extras);
            pageExtras.putInt("beltara_m_m_direction", direction);
            pageExtras.putInt("beltara_m_m_index", page);

            clickIntent.putExtra("beltara_m_m_extras", pageExtras);

            return PendingIntent.getBroadcast(context, new Random().nextInt(), clickIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        return null;
    }

    /**
     * return existing notification ID or generate a new one
     *
     */
    private int getNotificationId(Bundle notificationExtras) {
        int notificationId;

        if (notificationExtras.containsKey(".BELTARA_NOTIFICATION_ID")) { //Existing notification
            notificationId = notificationExtras.getInt(".BELTARA_NOTIFICATION_ID");

        } else {
            // Uptime in milliseconds is cast to int. Values above Integer.MAX_VALUE, about 24.8
            // days of uptime, wrap around and can become negative.
            notificationId = (int) SystemClock.uptimeMillis();
        }

        return notificationId;
    }

    /**
     * Returns the set sound
     *
     */
    private Uri getSound(BeltaraNotificationObject beltaraNotificationObject) {
        // A silent value of 1 disables sound. Any value other than 0 disables vibration, so values
        // outside 0 and 1 would still play sound but not vibrate.
        if (beltaraNotificationObject.getSilent() == 1) return null;
        int soundResource = getLocalResource(beltaraNotificationObject.getSound(), "raw");
        return soundResource == 0 ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse("android.resource://" + mPackageName + "/" + soundResource);
    }

    /**
     * Returns the set vibration
     *
     */
    private long[] getVibration(BeltaraNotificationObject beltaraNotificationObject) {
        if (beltaraNotificationObject.getSilent() == 0) {
            return beltaraNotificationObject.getVibration();
        }

        return null;
    }

    /**
     * Return the icon bitmap, kept in memory after the first load
     *
     */
    private Bitmap getIcon(String icon) {
        if (mApplicationContext != null) {


            // Get from inner cache
            if (mIconBitmap != null) {

                return mIconBitmap;
            }

            // Load through the image loader
            mIconBitmap = getBitmap(icon, BeltaraImageHelper.ICON);
            return mIconBitmap;
        }

        return null;
    }

    /**
     * Return the image bitmap, kept in memory after the first load
     *
     */
    private Bitmap getImage(String image) {
        if (mApplicationContext != null) {

            // Get from inner cache
            if (mImageBitmap != null) {
                return mImageBitmap;
            }

            // Load through the image loader
            mImageBitmap = getBitmap(image, BeltaraImageHelper.MAIN);
            return mImageBitmap;
        }

        return null;
    }

    /**
     * Return the bitmap
     *
     */
    private Bitmap getBitmap(String url, int type) {
        return getBitmap(url, type, true);
    }

    /**
     * Return the bitmap
     *
     */
    private Bitmap getBitmap(String url, int type, boolean returnPlaceholder) {
        // An empty url never reaches the image loader and yields null, even when a placeholder was
        // requested.
        if (mApplicationContext != null && !url.equals("")) {
            // Get bitmap from Url
            Bitmap bitmap = BeltaraHoood.getBeltaraLruImageLoader().getBitmapFromUrl(mApplicationContext, url, type);

            // Create placeholder on failure
            if (bitmap == null) {
                // With returnPlaceholder false, a failed load returns null, so the caller can fall
                // back to its own drawable resource instead.
                if (returnPlaceholder)
                    bitmap = BitmapFactory.decodeResource(mApplicationContext.getResources(), R.drawable.placeholder);
                else
                    return null;
            }

            return bitmap;
        }

        return null;
    }

    /**
     * Set the text color
     *
     */
    private void setTextColor(RemoteViews customView,int viewId, String customColorHex, String defaultColorResourceName) {
        if (!customColorHex.equals("") && customColorHex.length() != 0 && customColorHex.startsWith("#")) {
            customView.setTextColor(viewId, Color.parseColor(customColorHex));
        } else {
            // The color must be a "#"-prefixed hex string, otherwise the named color resource is
            // used. When neither applies the view keeps its layout color. Color.parseColor throws
            // IllegalArgumentException on a malformed hex string.
            int colorId = mResources.getIdentifier(defaultColorResourceName, "color", mPackageName);

            if (colorId != 0) {
                customView.setTextColor(viewId, mResources.getColor(colorId));
            }
        }
    }

    /**
     * Returns the hex color if given, otherwise the named color resource, or 0.
     *
     */
    private int getTextColor(String customColorHex, String defaultColorResourceName) {
        // Returns 0 when no valid hex color and no named resource exist. The builder color then
        // has no effect.
        if (!customColorHex.equals("") && customColorHex.length() != 0 && customColorHex.startsWith("#")) {
            return Color.parseColor(customColorHex);
        } else {
            int colorId = mResources.getIdentifier(defaultColorResourceName, "color", mPackageName);

            if (colorId != 0)
                return mResources.getColor(colorId);
        }

        return 0;
    }

    /**
     * Get the app's small icon
     *
     */
    private int getSmallIcon() {

        return getLocalResource("beltara_nc_icon", "drawable");
    }

    /**
     * Get resource ID
     * @param name resource name
     * @param type resource type
     * @return resource ID
     */
    private int getLocalResource(String name, String type) {
        // The fallback chain applies only to non-raw types. A missing "beltara_nc_icon" resolves to
        // the app's "ic_launcher_background" drawable if present, otherwise to the bundled small
        // icon. Names are matched by prefix.
        int resource = mResources.getIdentifier(name, type, mPackageName);

        // Raw lookups return 0 when not found. getSound then treats 0 as "use the default
        // notification ringtone".
        if (resource == 0 && !type.equals("raw")) {
            if (name.startsWith("beltara_multimessage_indicator")) {
                resource = R.drawable.beltara_multimessage_indicator;
            } else if (name.startsWith("beltara_multimessage_arrow_next")) {
                resource = R.drawable.beltara_multimessage_arrow_next;
            } else if (name.startsWith("beltara_multimessage_arrow_previous")) {
                resource = R.drawable.beltara_multimessage_arrow_previous;
            } else if (name.startsWith("beltara_nc_icon")) {
                resource = getLocalResource("ic_launcher_background", "drawable");
            } else if (name.startsWith("ic_launcher_background")) {
                resource = R.drawable.ic_notification_small;
            }
        }

        return resource;
    }

    /**
     * Cancel notifications with the same tag and store the new one
     * @param beltaraNotificationObject Object notification
     * @param notificationId id of the new notification
     */
    private void cancel(BeltaraNotificationObject beltaraNotificationObject, int notificationId) {
        BeltaraLogUtils.d(TAG, "cancel() called with: beltaraNotificationObject notificationId = [" + notificationId + "]");

        // Notifications with an empty tag are never cancelled or stored.
        if (beltaraNotificationObject != null && !beltaraNotificationObject.getTag().equals("")) {
            HashMap<String, String> notificationList = new HashMap<>();

            try {
                if (!BeltaraPrefManager.getStoredNotifications().equals("")) {
                    JSONObject notificationMap = new JSONObject(BeltaraPrefManager.getStoredNotifications());
                    Iterator<String> iterator = notificationMap.keys();

                    BeltaraLogUtils.i(TAG, "Notification Tag: " + beltaraNotificationObject.getTag());

                    while (iterator.hasNext()) {
                        String storedId = iterator.next();
                        String storedTag = String.valueOf(notificationMap.get(storedId));

                        BeltaraLogUtils.d(TAG, "store id: " + storedId);
                        BeltaraLogUtils.d(TAG, "store tag: " + storedTag);

                        // Cancel if same tag found (No need to add to map, will be replaced by a new one)
                        if (beltaraNotificationObject.getTag().equals(storedTag)) {
                            // Stored ids are map keys in string form, so they are parsed back to
                            // int for the cancel call. A non-numeric key would throw
                            // NumberFormatException, which the JSONException catch does not
                            // handle.
                            mNotificationManager.cancel(Integer.valueOf(storedId));
                            notificationList.remove(storedId);

                            // Decrease the badge by 1 because 1 notification is canceled
                            BeltaraUtils.setBadgeCount(mApplicationContext, BeltaraPrefManager.getNotificationCount() - 1);
                        } else {
                            notificationList.put(storedId, storedTag);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Update stored notification ids
            notificationList.put(String.valueOf(notificationId), beltaraNotificationObject.getTag());
            BeltaraPrefManager.setNotificationsToStore(new JSONObject(notificationList).toString());
        }
    }

    /**
     * Check push notifications is enabled in the application
     *
     */
    public static boolean canShowNotifications(Context context){
        // Checks only the non-silent channel together with the app-wide setting. The silent
        // channel's state is not considered.
        return isNotificationChannelEnabled(context, BeltaraUtils.getAppPackageName(context) + ".beltara.notification.channel.id")
                && areNotificationsEnabled(context);
    }

    /**
     * Check notification channel is enabled
     *
     */
    private static boolean isNotificationChannelEnabled(Context context, @Nullable String channelId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel channel = manager.getNotificationChannel(channelId);

                // A channel that has not been created yet counts as enabled, because it will be
                // created with default importance on first use.
                if (channel == null) {
                    return true;
                }

                return channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
            }

            // On Android O and later, an empty channel id counts as disabled.
            return false;
        }

        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Check push notifications is enabled in settings
     */
    private static boolean areNotificationsEnabled(Context context){
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
