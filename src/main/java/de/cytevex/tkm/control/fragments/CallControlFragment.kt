/*
 * Runs the screen for one door call: a call coming in from a door, or a call made to a door.
 * onCreate reads the arguments and starts an outgoing call at once. Every change of
 * GlobalRepo.activeUiCall then goes to handleCallUpdate, which branches on the call direction and
 * invite state to drive ringing, audio mode, speaker, video polling and button visibility. A
 * Disconnected update, or onDestroy, leads to endUiAndBack, which restores audio and pops the
 * fragment; GlobalRepo.callFragmentActive makes that teardown run only once. The AudioManager and
 * the saved speaker state live in the companion, so every instance shares them.
 */
package de.cytevex.tkm.control.fragments

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlActivity
import de.cytevex.tkm.control.ControlViewModel
import de.cytevex.tkm.control.fragments.draghelper.DragEventListenerDoorOpen
import de.cytevex.tkm.control.fragments.draghelper.DragShadowBuilderDoor
import de.cytevex.tkm.model.DoorInfo
import de.cytevex.tkm.model.InHomeCall
import de.cytevex.tkm.model.video.VideoStream
import de.cytevex.tkm.notification.NotificationAssistant
import de.cytevex.tkm.repository.GlobalRepo
import de.cytevex.tkm.services.ChatHeadService
import de.cytevex.tkm.util.ModalDialogManager
import de.cytevex.tkm.util.RingtoneHelper
import de.cytevex.tkm.webservice.InHomeDataManager
import de.jalnotia.sipuseragent.CallInviteState
import de.jalnotia.sipuseragent.CallStatus
import de.jalnotia.sipuseragent.TFSIPUserAgent

import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import logging.Level

/**
 * Must be built with newInstance: onCreate throws when there are no arguments and closes itself
 * again when the call type is missing.
 */
class CallControlFragment : Fragment() {
  internal val log = TKMApp.logger.getLoggerKt(javaClass)
  /**
   * Latest video frame. It is written on the main thread by the polling coroutine in
   * loadAndDisplayImages and shown by the observer in setupObservers, which ignores null.
   */
  internal val newPicture = MutableLiveData<Bitmap>()
  /**
   * Used both for the ringing vibration pattern and for cancelling it in stopRinging.
   */
  private val vibrator: Vibrator by lazy { TKMApp.appContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
  /**
   * The cast assumes the host is a ControlActivity; it is first read in onCreate to save the
   * volume stream.
   */
  private val parent : ControlActivity by lazy { activity as ControlActivity }
  /**
   * False while a light switch press is recent. It is set false on the press and back to true
   * after DEACTIVATE_LIGHT_TIME; onCreateOptionsMenu reads it to pick the icon.
   */
  private var noActiveLightSwitch = true
  /**
   * Posting true resets the open-door button's background. The observer writes false straight
   * after, so false acts as a no-op.
   */
  internal val deactivateDoorBackground = MutableLiveData<Boolean>()

  /**
   * Taken from the arguments. For audio and video calls, handleCallType may rewrite it depending
   * on whether a video stream has shown up.
   */
  private var callType = CALL_TYPE_UNKNOWN

  private val telephonyManager: TelephonyManager? by lazy {
    TKMApp.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
  }

  /**
   * When a phone call goes off-hook while the door call is Confirmed, the door call is hung up, so
   * both calls never hold the audio at once. It is registered only once an incoming call is
   * confirmed and removed in endUiAndBack.
   */
  private val telephonyListener = object : PhoneStateListener() {
    override fun onCallStateChanged(state: Int, incomingNumber: String?) {
      super.onCallStateChanged(state, incomingNumber)
      if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
        GlobalRepo.activeUiCall.value?.let {
          if (it.inviteState == CallInviteState.Confirmed) {
            hangupClicked()
          }
        }
      }
    }
  }

  /**
   * The activity's volume stream, saved in onCreate before anything changes it. An incoming
   * Confirmed call switches it to STREAM_VOICE_CALL, and Disconnected puts this value back.
   */
  private var normalAudioControlStream: Int = 0

  private val audioFocusChangeListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
    when (focusChange) {
      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> log.doLogFormatted(Level.DEBUG, "AudioFocusChange loss transient")
      AudioManager.AUDIOFOCUS_LOSS -> log.doLogFormatted(Level.DEBUG, "AudioFocusChange Loss")
      AudioManager.AUDIOFOCUS_GAIN -> log.doLogFormatted(Level.DEBUG, "AudioFocusChange Gain")
      else -> log.doLogFormatted(Level.DEBUG, "AudioFocusChange: $focusChange")
    }
  }
  private val voiceAudioAttributes: AudioAttributes =
    AudioAttributes.Builder()
      .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
      .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
      .build()
  /**
   * Built only on API 26 and later, and read only in branches that check for that level.
   */
  private lateinit var focusRequest: AudioFocusRequest

  /**
   * Number and name come from the arguments. A null number means setupDrag installs no open-door
   * listeners.
   */
  private lateinit var activeDoor: DoorInfo
  /**
   * Stays 0 when the action is neither known value. handleCallUpdate and showUiElements then take
   * their incoming-call branches.
   */
  private var callDirection: Int = 0
  /**
   * Non-null while frames are being polled. playVideoStream starts polling only when this is null,
   * so later updates carrying the same stream do not restart it.
   */
  private var imageLoadJob: Job? = null
  /**
   * Notification id from onPause, kept so stopChatHeadNotification can cancel that notification.
   */
  private var infoNotificationId: Int = 0

  private lateinit var mViewModel: ControlViewModel

  /**
   * Zero until the first frame arrives. After that the height is fixed for the rest of the
   * fragment's life.
   */
  private var pictureContainerHeight = 0
  /**
   * Set true when ringing starts and again by stopRinging. Once either has run, a later Early
   * update cannot start ringing again. The ring loop itself ends only by cancellation.
   */
  private var ringtoneDone = false
  private lateinit var shadowDrawable: Drawable

  /**
   * The first non-null stream reported for the call. Later updates whose stream is null do not
   * clear it.
   */
  private var videoStreamSeen: VideoStream? = null

  /**
   * The focus request is built once at construction so the same object can be passed to request
   * focus when ringing and to abandon it in endUiAndBack.
   */
  init {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(voiceAudioAttributes)
        .setAcceptsDelayedFocusGain(true)
        .setWillPauseWhenDucked(true)
        .setOnAudioFocusChangeListener(audioFocusChangeListener)
        .build()
    }
  }


  override fun onAttach(context: Context) {
    super.onAttach(context)
    // The view model is scoped to the activity, so drawer and home-button changes reach the
    // activity.
    mViewModel = ViewModelProviders.of(context as FragmentActivity).get(ControlViewModel::class.java)
    // Marks the call UI as present. endUiAndBack checks and clears this flag, which keeps its
    // teardown to a single run.
    GlobalRepo.callFragmentActive = true
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    log.doLogFormatted(Level.DEBUG, "onCreate CallControlFragment")

    // newInstance always sets arguments, so this only fires when the fragment is created some
    // other way.
    if (arguments == null) {
      throw IllegalArgumentException("No arguments to create call fragment.")
    }

    normalAudioControlStream = parent.volumeControlStream

    // arguments
    activeDoor = DoorInfo(
      arguments?.getString(NUMBER, null),
      arguments?.getString(NAME, null)
    )
    // A missing type falls back to unknown, and the fragment pops itself. The rest of onCreate
    // (call start, drag shadow, options menu) is then skipped.
    callType = arguments?.getString(CALL_TYPE, null) ?: CALL_TYPE_UNKNOWN
    if (callType == CALL_TYPE_UNKNOWN) {
      stopRemoveFragment()
      return
    }

    // An outgoing call is placed here, before any view exists. An incoming call waits for updates
    // to arrive through GlobalRepo.activeUiCall.
    if (CALL_TO_DOOR_ACTION == arguments?.getString(ACTION, null)) {
      callDirection = OUTGOING_CALL
      callNumber(activeDoor)
    } else if (CALL_FROM_DOOR_ACTION == arguments?.getString(ACTION, null)) {
      callDirection = INCOMING_CALL
    }
    // Drawn into a bitmap at its own size; the same drawable is later handed to
    // DragShadowBuilderDoor when a drag starts.
    shadowDrawable = resources.getDrawable(R.drawable.small_circle, null)
    shadowDrawable.let {
      val width = it.intrinsicWidth
      val height = it.intrinsicHeight

      val shadowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      it.setBounds(0, 0, width, height)
      val shadowCanvas = Canvas(shadowBitmap)

      it.draw(shadowCanvas)
    }

    // Adds the light switch item from R.menu.call_control.
    setHasOptionsMenu(true)

    log.doLogFormatted(Level.INFO, "Incoming call: Call Fragment created, display call in App")
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)
    = inflater.inflate(R.layout.fragment_call_control, container, false)


  /**
   * Order matters here. showUiElements sets the starting visibility, and handleCallUpdate then
   * overrides it for a call that is already confirmed. Running them the other way round would undo
   * the call state.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

    setupClickListeners()
    showUiElements()

    // Observe if new data is available - can already be data available before view is initialised, so handle explicitly
    handleCallUpdateIfNotNull(GlobalRepo.activeUiCall.value)
    setupObservers()

    // The long-click handler casts this tag to CharSequence for the ClipData label, so it must be
    // set before setupDrag.
    requireView().findViewById<ImageView>(R.id.callOpenDoor)
      .also { it.tag = DRAG_SHADOW_TAG }
    setupDrag()

    requireView().findViewById<TextView>(R.id.doorName)
      .also { it.text = activeDoor.name }
  }

  /**
   * The drawer and the up button are locked while the call screen shows. A confirmed call's chat
   * head or info notification, started by onPause, is removed on return.
   */
  override fun onResume() {
    super.onResume()
    log.doLogFormatted(Level.DEBUG, "onResume CallControlFragment")

    // disable navigation drawer
    mViewModel.canUseDrawer.value = false
    mViewModel.displayHomeAsUp.value = false
    GlobalRepo.activeUiCall.value?.let {
      if (it.inviteState == CallInviteState.Confirmed) {
        stopChatHeadNotification()
      }
    }
  }

  /**
   * Leaving the screen during a confirmed call shows a chat head when possible, or an info
   * notification otherwise. The notification id is kept for later cancellation.
   */
  override fun onPause() {
    super.onPause()

    mViewModel.displayHomeAsUp.value = true
    // enable navigation drawer
    mViewModel.canUseDrawer.value = true

    GlobalRepo.activeUiCall.value?.let {
      if (it.inviteState == CallInviteState.Confirmed) {
        if (mViewModel.chatHeadPossible) {
          parent.startService(Intent(TKMApp.appContext, ChatHeadService::class.java))
        } else {
          infoNotificationId = NotificationAssistant.showCallInfoNotification()
        }
      }
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Leaving the screen must not keep a live call running, so any call that has not ended is
    // declined. The observers are gone by now, so the call's end is not seen here: ringing,
    // audio and the phone listener are released at once.
    val currentCall = GlobalRepo.activeUiCall.value
    if (currentCall != null && !currentCall.isEnded) {
      hangupCall()
    }
    endUiAndBack()
  }

  /**
   * Clearing the global call also sends null to every other observer of activeUiCall.
   */
  override fun onDetach() {
    super.onDetach()
    GlobalRepo.callFragmentActive = false
    GlobalRepo.activeUiCall.value = null
  }

  override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {

    inflater.inflate(R.menu.call_control, menu)

    val lightSwitchMenuItem = menu.findItem(R.id.switchLight)
    // The active icon is shown only inside the window after a light switch press.
    if (!noActiveLightSwitch && lightSwitchMenuItem != null) {
      lightSwitchMenuItem.icon = resources.getDrawable(R.drawable.ic_schalter_aktiv_yellow_24dp, null)
    }

    // The light switch is hidden whenever the activity shows its network error item.
    if (parent.showNetworkErrorMenuItem && lightSwitchMenuItem != null) {
      lightSwitchMenuItem.isVisible = false
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    when (item.itemId) {
      R.id.switchLight -> {
        // Cancelling the previous timer means every press restarts the active window: two presses
        // a second apart keep the icon active until DEACTIVATE_LIGHT_TIME after the second press.
        lightSwitchJob?.cancel()
        noActiveLightSwitch = false
        parent.invalidateOptionsMenu()
        lightSwitchJob = GlobalScope.launch(Dispatchers.Main) {
          delay(ControlFragment.DEACTIVATE_LIGHT_TIME.toLong())
          noActiveLightSwitch = true
          parent.invalidateOptionsMenu()
        }

        InHomeDataManager.instance.switchLight(ServerUrlCallback())
        return true
      }
      else -> return activity?.onOptionsItemSelected(item) ?: false
    }
  }

  /**
   * All three observers are bound to viewLifecycleOwner, so they stop once the view is destroyed.
   */
  private fun setupObservers() {
    // Observe if new data is available
    GlobalRepo.activeUiCall.observe(viewLifecycleOwner, Observer { call ->
      handleCallUpdateIfNotNull(call)
    })

    newPicture.observe(viewLifecycleOwner, Observer<Bitmap> { bitmap ->
      if (bitmap != null) {
        val imageView = requireView().findViewById<ImageView>(R.id.picture)
        imageView.setImageBitmap(bitmap)
      }
    })

    deactivateDoorBackground.observe(viewLifecycleOwner, Observer { isActive ->
      if (isActive == false) {
        // The reset below calls setValue(false), which runs this observer again; this early return
        // ends that second pass.
        return@Observer
      }
      requireView().findViewById<ImageView>(R.id.callOpenDoor).also {
        it.background = ResourcesCompat.getDrawable(resources, R.color.foreground_new, null)
      }
      deactivateDoorBackground.setValue(false)
    })
  }

  private fun handleCallUpdateIfNotNull(call: InHomeCall?) {
    log.doLogFormatted(Level.DEBUG,"Got an updated call for: ${call?.number}")
    call?.let{
      handleCallUpdate(it)
    }
  }

  /**
   * Called from onViewCreated, where view is already set, so the let body always runs there.
   */
  private fun setupClickListeners() {
    view?.let {
      it.findViewById<ImageView>(R.id.callHangUp).setOnClickListener {hangupClicked()}
      it.findViewById<ImageView>(R.id.acceptCall).setOnClickListener {acceptCallClicked()}
      it.findViewById<ImageView>(R.id.callSpeaker).setOnClickListener {view -> switchSpeakerImage(view as ImageView)}
      it.findViewById<ImageView>(R.id.callMute).setOnClickListener {view -> muteCall(view as ImageView)}
    }
  }

  /**
   * An outgoing call hides hang-up until it is Confirmed. An incoming call shows accept. Mute
   * stays hidden in both cases until the call is confirmed or accepted.
   */
  private fun showUiElements() {
    view?.let {
      val muteView = it.findViewById<ImageView>(R.id.callMute)
      muteView.visibility = View.GONE

      if (callDirection == OUTGOING_CALL) { // call to door
        it.findViewById<ImageView>(R.id.callHangUp).visibility = View.INVISIBLE
        it.findViewById<ImageView>(R.id.callSpeaker).visibility = View.VISIBLE
        it.findViewById<ImageView>(R.id.acceptCall).visibility = View.INVISIBLE
      } else { // incoming call
        it.findViewById<ImageView>(R.id.callMute).visibility = View.INVISIBLE
        it.findViewById<ImageView>(R.id.acceptCall).visibility = View.VISIBLE
      }
    }
  }

  /**
   * Does nothing without an active call. It only sends the decline; tearing down the UI waits for
   * the Disconnected update.
   */
  private fun hangupClicked() {
    GlobalRepo.activeUiCall.value?.also {
      log.doLogFormatted(Level.DEBUG, "Handle hangup/decline, call state: ${it.inviteState}")
      hangupCall()
      stopRinging()
    }
  }

  private fun acceptCallClicked() {
    GlobalRepo.activeUiCall.value?.let { uiCall ->
      log.doLogFormatted(Level.DEBUG, "Handle accept call, call state: ${uiCall.inviteState}")
      // Accepting only makes sense while the invite is still Early; a confirmed or ended call is
      // left alone.
      if (!uiCall.isEarly) {
        return
      }

      // Ringing stops before the phone-call check. If a phone call is active, the door call stays
      // unanswered but silent, and only the dialog is shown.
      stopRinging()
      view?.let {
        val tm = telephonyManager
        // With no TelephonyManager the phone is treated as idle.
        if (tm == null || tm.callState == TelephonyManager.CALL_STATE_IDLE
        ) {
          InHomeDataManager.instance.answerCall(uiCall, CallStatus.OK)
          it.findViewById<ImageView>(R.id.callSpeaker)?.also {it.visibility = View.VISIBLE}
          it.findViewById<ImageView>(R.id.acceptCall)?.also {it.visibility = View.INVISIBLE}
          it.findViewById<ImageView>(R.id.callMute)?.also {it.visibility = View.VISIBLE}
        } else {
          ModalDialogManager.handleMessage(parent, null, getString(R.string.no_call_during_gsm_call),
            ModalDialogManager.defaultPositiveActionText,
            ModalDialogManager.defaultPositiveListener,
            ModalDialogManager.defaultNegativeListener, true, false)
        }
      }
    }
  }

  /**
   * The toggle reads the real AudioManager state, not the saved flag, and saves the new choice.
   */
  private fun switchSpeakerImage(speakerView: ImageView) {
    if (isSpeakerOn()) {
      turnOnOffSpeaker(false, true)
      speakerView.background = ResourcesCompat.getDrawable(resources, R.color.foreground_new, null)
      speakerView.imageTintList = standardColorList
    } else {
      turnOnOffSpeaker(true, true)
      speakerView.background = ResourcesCompat.getDrawable(resources, R.color.text_active, null)
      speakerView.imageTintList = blackColorList
    }
  }

  @SuppressLint("NewApi")
  private fun setupDrag() {
    // A door without a number gets neither the tap nor the drag action for opening.
    val useDoorNumber = activeDoor.number ?: return
    requireView().findViewById<ImageView>(R.id.callOpenDoor).setOnClickListener(OpenDoorClickListener(this@CallControlFragment))

    requireView().findViewById<ImageView>(R.id.callOpenDoor).setOnLongClickListener { view ->
      log.doLogFormatted(Level.DEBUG, "long click detected: $view")
      // Returning true consumes the long press, so no drag starts while the network error is
      // shown.
      if (parent.showNetworkErrorMenuItem) {
        return@setOnLongClickListener true
      }
      // Shows the drop target group; DragEventListenerDoorOpen on the big lock receives the drop
      // with the door number as plain-text clip data.
      requireView().findViewById<Group>(R.id.openGroup).also {it.visibility = View.VISIBLE}

      val tag = view.tag as CharSequence
      val item = ClipData.newPlainText(tag, useDoorNumber)

      val shadow = DragShadowBuilderDoor(requireView().findViewById(R.id.callOpenDoor), shadowDrawable)

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        view.startDragAndDrop(item, shadow, null, 0)
      } else {
        @Suppress("DEPRECATION")
        view.startDrag(item, shadow, null, 0)
      }
    }
    requireView().findViewById<ImageView>(R.id.doorLockBig)
      .setOnDragListener(DragEventListenerDoorOpen(requireView().findViewById<Group>(R.id.openGroup)))
  }

  private fun playVideoStream(videoStream: VideoStream?) {
    if (videoStream != null && imageLoadJob == null) {
      loadAndDisplayImages(videoStream.videoUri)
    }
  }

  /**
   * Registers the calling thread with the SIP agent before placing the call.
   */
  private fun callNumber(door: DoorInfo) {
    TFSIPUserAgent.registerThreadIfNecessary()
    InHomeDataManager.instance.makeCallToVideoSource(door, null)
  }


  /**
   * Outgoing calls only react to Confirmed (show hang-up and mute, communication mode, video) and
   * Disconnected. Incoming calls also react to Early, which starts ringing. Every other state is
   * ignored.
   */
  private fun handleCallUpdate(call: InHomeCall) {
    val currentCallState = call.inviteState
    log.doLogFormatted(Level.DEBUG,
      "Handle call update, new call state: ${currentCallState.name}, call direction: $callDirection, video: ${call.videoStream}"
    )

    if (callDirection == OUTGOING_CALL) { // call initiated from mobile
      // show mute button after call is confirmed
      when (currentCallState) {
        CallInviteState.Confirmed -> {
          view?.findViewById<ImageView>(R.id.callHangUp)?.visibility = View.VISIBLE
          view?.findViewById<ImageView>(R.id.callMute)?.visibility = View.VISIBLE
          switchAudioMode(true)
          call.videoStream?.let { videoStream ->
            if (shouldStartVideoForCall(call)) {
              playVideoStream(videoStream)
            }
          }
        }
        CallInviteState.Disconnected -> {
          stopChatHeadNotification()
          endUiAndBack()
        }
        else -> {}
      }
    } else { // callDirection == INCOMING_CALL --> call is initiated from door
      when (currentCallState) {
        CallInviteState.Early -> {
          // Clears pending notifications as soon as the call UI takes over the ringing.
          InHomeDataManager.instance.clearNotifications()
          handleCallType(call)
          handleAutoActionOrStartRinging()
        }
        CallInviteState.Confirmed -> {
          handleCallType(call)
          switchAudioMode(true)
          stopRinging()
          // Volume keys now act on the voice call stream until Disconnected restores the saved
          // stream.
          parent.volumeControlStream = AudioManager.STREAM_VOICE_CALL
          requireView().findViewById<TextView>(R.id.doorName)
            .also {it.setTextColor(resources.getColor(R.color.text_active, null))}
          // An incoming call answers on the speaker, and this is saved as the user's choice.
          turnOnOffSpeaker(true, true)
          // Without video, the icon in the picture view is tinted to show the call is live.
          if (callType != CALL_TYPE_VIDEO) {
            requireView().findViewById<ImageView>(R.id.picture)
              .also { it.imageTintList = yellowColorList }
          }
          setTelephonyListener()
        }
        CallInviteState.Disconnected -> {
          parent.volumeControlStream = normalAudioControlStream
          stopChatHeadNotification()
          endUiAndBack()
        }
        else -> {}
      }
    }

  }

  /**
   * Intern calls get a fixed icon and no video. For audio and video calls the first stream seen is
   * kept. For example, Early with no stream and then Confirmed with a stream makes the type VIDEO
   * and starts polling. If no stream has come by the time this runs, the type drops to AUDIO with
   * the audio icon. Any other type changes nothing.
   */
  private fun handleCallType(call: InHomeCall) {
    when (callType) {
      CALL_TYPE_INTERN -> {
        requireView().findViewById<ImageView>(R.id.picture)
          .also { it.setImageResource(R.drawable.ic_03_internruf_white_104dp) }
      }

      CALL_TYPE_AUDIO, CALL_TYPE_VIDEO -> {
        // if the video stream is non-null in the first invite state message take it.
        if (videoStreamSeen == null) {
          videoStreamSeen = call.videoStream
        }

        if (shouldStartVideoForCall(call)) {
          playVideoStream(videoStreamSeen)
          log.doLogFormatted(Level.DEBUG, "handle call type, current type: $callType, video: $videoStreamSeen")
          if (videoStreamSeen == null) {
            callType = CALL_TYPE_AUDIO
            requireView().findViewById<ImageView>(R.id.picture)
              .also {it.setImageResource(R.drawable.ic_03_tuer_audioruf_white_104dp)}
          } else {
            callType = CALL_TYPE_VIDEO
          }
        }
        log.doLogFormatted(Level.DEBUG, "handle call type, new type: $callType")
      }
    }
  }

  /**
   * Video is started for any call that has not ended.
   */
  private fun shouldStartVideoForCall(call: InHomeCall)
          = !call.isEnded

  /**
   * Video polling stops first, so it ends even when there is no call or the decline throws.
   * Exceptions are logged and not passed on.
   */
  private fun hangupCall() {
    try {
      stopVideoStreamForCall()

      val currentGlobalCall = GlobalRepo.activeUiCall.value ?: return
      InHomeDataManager.instance.answerCall(currentGlobalCall, CallStatus.DECLINE)

    } catch (e: Exception) {
      log.doLogFormatted(Level.ERROR, "Exception on hangup call in CallControlFragment", e)
    }
  }

  private fun endUiAndBack() {
    // Both a Disconnected update and onDestroy reach this method. The flag lets only the first
    // caller restore audio, stop ringing and video, pop the fragment, drop audio focus and remove
    // the phone listener.
    if (GlobalRepo.callFragmentActive) {
      // Restore Audio settings
      switchAudioMode(false)

      GlobalRepo.callFragmentActive = false

      stopRinging()
      stopVideoStreamForCall()

      stopRemoveFragment()

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        audioManager.abandonAudioFocus(audioFocusChangeListener)
      } else {
        audioManager.abandonAudioFocusRequest(focusRequest)
      }

      clearTelephonyListener()
    }
  }

  private fun stopVideoStreamForCall() {
    imageLoadJob?.cancel()
    imageLoadJob = null
  }

  private fun stopRemoveFragment() {
    val fm = activity?.supportFragmentManager
    // Pops the back stack inclusively up to the CALL_CONTROL_TAG entry. Does nothing once the
    // fragment is detached or the activity's state is saved.
    if (fm?.isStateSaved == false) fm.popBackStack(ControlActivity.CALL_CONTROL_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE)
  }

  /**
   * The button's look follows whatever isMute reports straight after the mute request. Without an
   * active call, null is passed on to the data manager.
   */
  private fun muteCall(muteView: ImageView) {
    val userAgent = TFSIPUserAgent.instance
    InHomeDataManager.instance.muteCall(GlobalRepo.activeUiCall.value, null)
    if (userAgent.isMute) {
      muteView.background = resources.getDrawable(R.color.text_active, null)
      muteView.imageTintList = blackColorList
    } else {
      muteView.background = resources.getDrawable(R.color.foreground_new, null)
      muteView.imageTintList = standardColorList
    }
  }

  /**
   * Undoes whichever of the two onPause started, chosen by the same chatHeadPossible check.
   */
  private fun stopChatHeadNotification() {
    if (mViewModel.chatHeadPossible) {
      parent.stopService(Intent(TKMApp.appContext, ChatHeadService::class.java))
    } else {
      NotificationAssistant.cancelPendingNotification(infoNotificationId)
    }
  }

//region private


  private var ringtonePlayer: Ringtone? = null
  /**
   * Coroutine that repeats the ringtone. It is cancelled by stopRinging and by a later start of
   * ringing.
   */
  private var ringtoneLooper: Job? = null


  /**
   * Runs at most once per fragment because ringtoneDone is checked and set under the lock. It
   * requests audio focus and shows the decline button. Silent mode then stops. Normal mode loops
   * the ringtone and also vibrates when the system vibrate-when-ringing setting is non-zero.
   * Vibrate mode only vibrates.
   */
  @Synchronized
  private fun handleAutoActionOrStartRinging() {
    log.doLogFormatted(Level.DEBUG, "handleAutoActionOrStartRinging - ringtoneDone: $ringtoneDone")
    if (ringtoneDone) {
      return
    }
    ringtoneDone = true

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      audioManager.requestAudioFocus(audioFocusChangeListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    } else {
      audioManager.requestAudioFocus(focusRequest)
    }
    view?.let {
      it.findViewById<ImageView>(R.id.callHangUp)?.also{it.visibility = View.VISIBLE}
    }

    val mode = audioManager.ringerMode
    if (mode == AudioManager.RINGER_MODE_SILENT) {
      return
    }
    if (mode == AudioManager.RINGER_MODE_NORMAL) {
      val ringtoneUri: Uri = RingtoneHelper.getSelectedRingtoneUri()
      log.doLogFormatted(Level.DEBUG, "Ringtone player: $ringtonePlayer")
      ringtonePlayer?.stop()
      ringtonePlayer = RingtoneManager.getRingtone(TKMApp.appContext, ringtoneUri)
      ringtonePlayer?.let {
        it.audioAttributes = AudioAttributes.Builder()
          .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
          .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
          .build()
        ringtoneLooper?.cancel()
        // Plays the ringtone, polls isPlaying every 20 ms until it ends, waits RINGTONE_PAUSE
        // (1000 ms) and repeats. On cancellation, finally stops the ringtone that is playing.
        ringtoneLooper = GlobalScope.launch {
          try {
            while (isActive && ringtoneDone) {
              ringtonePlayer?.play()
              while (ringtonePlayer != null && ringtonePlayer!!.isPlaying) {
                delay(20)
              }
              delay(RINGTONE_PAUSE.toLong())
            }
          } catch (e: CancellationException) {
            // Nothing to do, just, that doesn't stop us from having to finish the finally
          } finally {
            ringtonePlayer?.stop()
          }
        }
      }
    }
    if (mode == AudioManager.RINGER_MODE_NORMAL || mode == AudioManager.RINGER_MODE_VIBRATE) {
      // In normal mode with the vibrate-when-ringing setting at 0, there is sound but no
      // vibration.
      if (mode == AudioManager.RINGER_MODE_NORMAL && Settings.System.getInt(
          TKMApp.appContext.contentResolver,
          "vibrate_when_ringing",
          0
        ) == 0
      ) {
        return
      }
      // The pattern is 1000 ms off, then 1000 ms on. Repeat index 0 loops it until stopRinging
      // calls vibrator.cancel.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        @Suppress("DEPRECATION")
        vibrator.vibrate(
          longArrayOf(VIBRATE_PAUSE, VIBRATE_LENGTH),
          0,
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        )
      } else {
        vibrator.vibrate(
          VibrationEffect.createWaveform(longArrayOf(VIBRATE_PAUSE, VIBRATE_LENGTH), 0),
          AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
        )
      }
    }
  }

  /**
   * Cancelling the looper runs its finally block, which stops the ringtone.
   */
  private fun stopRinging() {
    ringtoneLooper?.cancel()
    ringtoneLooper = null
    vibrator.cancel()

    ringtoneDone = true
  }

  private fun setTelephonyListener() {
    telephonyManager?.listen(telephonyListener, PhoneStateListener.LISTEN_CALL_STATE)
  }

  private fun clearTelephonyListener() {
    telephonyManager?.listen(telephonyListener, PhoneStateListener.LISTEN_NONE)
  }

  /**
   * Each frame is downloaded off the main thread and shown on it. Frames are paced to at least
   * FPS_15 ms: a 20 ms download waits 47 ms more, while a 100 ms download does not wait. The error
   * count resets on success and is then raised, so polling ends after 30 failures in a row
   * following a success, or 31 from the start.
   */
  private fun loadAndDisplayImages(urlString: String) {
    log.doLogFormatted(Level.DEBUG, "Load and display images from URL: $urlString")

    imageLoadJob?.cancel()
    imageLoadJob = GlobalScope.launch(Dispatchers.Main) {
      var errorCount = 0
      while (isActive) {
        val lastImageDownloadStart = System.currentTimeMillis()
        val bitmap = withContext(Dispatchers.Default) { pullOneImage(urlString) }
        // A cancel during the download discards that frame.
        if (isActive) {
          if (bitmap != null) {
            errorCount = 0
            computePictureContainerHeight(bitmap)
            newPicture.value = bitmap

            val lastImageDownloadEnd = System.currentTimeMillis()
            val delta = lastImageDownloadEnd - lastImageDownloadStart
            if (delta < FPS_15) {
              delay(FPS_15 - delta)
            }
          } else {
            log.doLogFormatted(Level.DEBUG, "pulling bitmap not successful, errorCount: $errorCount, skip this round")
          }

          if (++errorCount > 30) {
            // An outgoing call closes the screen once video is lost. An incoming call only stops
            // polling.
            if (callDirection == OUTGOING_CALL) {
              endUiAndBack()
            }
            cancel()
          }
        }
      }
    }
  }

  /**
   * The factor is the short side over the long side. For example, 640x480 and 480x640 both give
   * 0.75, so a 1080 px wide screen gets an 810 px picture. The view's root must be a
   * ConstraintLayout.
   */
  internal fun computePictureContainerHeight(bitmap: Bitmap?) {
    if (bitmap == null || view == null) {
      return
    }

    if (pictureContainerHeight > 0) {
      return
    }

    val heightFactor = if (bitmap.width > bitmap.height) {
      bitmap.height.toFloat() / bitmap.width.toFloat()
    } else if (bitmap.height > bitmap.width) {
        bitmap.width.toFloat() / bitmap.height.toFloat()
    } else {
      1.0f
    }
    pictureContainerHeight = (ControlActivity.screenWidthPx * heightFactor).toInt()

    ConstraintSet().also {
      it.clone(requireView() as ConstraintLayout)
      it.constrainHeight(de.cytevex.sg.R.id.picture, pictureContainerHeight)
      it.applyTo(requireView() as ConstraintLayout)
    }
  }

  /**
   * Performs one GET per frame with 2-second connect and read timeouts. It returns null on a
   * non-200 response, a content length of zero or less (including unknown, -1), an image that
   * cannot be decoded, or any exception. A malformed URL also cancels polling, since retrying the
   * same URL cannot succeed.
   */
  internal suspend fun pullOneImage(urlString: String): Bitmap? {
    var captureURL: URL
    var bufUrlConnection: HttpURLConnection? = null
    var bufStreamIn: BufferedInputStream? = null
    var bitmap: Bitmap? = null
    try {
      captureURL = URL(urlString)
      bufUrlConnection = captureURL.openConnection() as HttpURLConnection

      bufUrlConnection.connectTimeout = 2000
      bufUrlConnection.readTimeout = 2000
      bufUrlConnection.doInput = true
      bufUrlConnection.doOutput = false
      bufUrlConnection.requestMethod = "GET"
      bufUrlConnection.setRequestProperty("content-type", "image/jpeg")
      val responseCode = bufUrlConnection.responseCode
      val contentLength = bufUrlConnection.contentLength

      // Small responses are only logged; they are still decoded below when their length is
      // positive.
      if (contentLength in 0..499) {
        log.doLogFormatted(Level.DEBUG, "Video content length: $contentLength")
      }

      if (responseCode != HttpURLConnection.HTTP_OK) {
        log.doLogFormatted(
          Level.ERROR,
          "HttpUrlConnection to get Bitmap not successful, response code: $responseCode"
        )
      } else if (contentLength > 0) {
        bufStreamIn = BufferedInputStream(bufUrlConnection.inputStream)
        bitmap = BitmapFactory.decodeStream(bufStreamIn)
      }
    } catch (e: MalformedURLException) {
      log.doLogFormatted(Level.ERROR, "Malformed URL: ${e.message}")
      imageLoadJob?.cancel()
    } catch (e: IOException) {
      log.doLogFormatted(Level.ERROR, "I/O exception during image pull: ${e.message}")
    } catch (e: Exception) {
      log.doLogFormatted(Level.ERROR, "Error exception during image pull: ${e.message}")
    } finally {
      closeStream(bufStreamIn)
      bufUrlConnection?.disconnect()
    }
    return bitmap
  }

  /**
   * A failure to close is logged and not passed on, so the finally block in pullOneImage still
   * disconnects.
   */
  private fun closeStream(streamIn: InputStream?) {
    if (streamIn != null) {
      try {
        streamIn.close()
      } catch (e: IOException) {
        log.doLogFormatted(Level.ERROR, " Error closing input stream: ${e.message}")
      }
    }
  }

//endregion


  companion object {
    val log = TKMApp.logger.getLoggerKt(javaClass)

    private val blackColorList = ColorStateList.valueOf(ContextCompat.getColor(TKMApp.appContext, android.R.color.black))
    private val standardColorList = ColorStateList.valueOf(ContextCompat.getColor(TKMApp.appContext, R.color.default_text_color))
    private val yellowColorList = ColorStateList.valueOf(ContextCompat.getColor(TKMApp.appContext, R.color.text_active))
    /**
     * Speaker and audio mode are device-wide settings, so every instance and the static helpers
     * below work on the same state.
     */
    private val audioManager = TKMApp.appContext.getSystemService(AudioManager::class.java)

    fun isSpeakerOn() = audioManager.isSpeakerphoneOn

    /**
     * Every value is stored as a string argument; onCreate reads the action, number, name and
     * type.
     */
    fun newInstance(action: String?, doorNumber: String?, doorName: String?, subAction: String?, callType: String?): CallControlFragment {
      val args = Bundle().apply {
        putString(ACTION, action)
        putString(NUMBER, doorNumber)
        putString(NAME, doorName)
        putString(SUB_ACTION, subAction)
        putString(CALL_TYPE, callType)
      }
      return CallControlFragment().apply {
        arguments = args
      }
    }

    /**
     * Last speaker choice made with saveState true; restoreSpeakerMode puts the speaker back to
     * it.
     */
    private var speakerIsOnSave = false
    private var lightSwitchJob: Job? = null
    internal var doorBackgroundJob: Job? = null

    /**
     * Does nothing without an active call. Speaker levels default to 4.0 receive and 1.5 transmit,
     * earpiece levels to 1.7 and 1.1, when TKMApp holds none. The defaults are written back, and
     * the levels the agent reports afterwards are stored. Passing saveState false switches the
     * speaker without changing the remembered choice.
     */
    fun turnOnOffSpeaker(switchOn: Boolean, saveState: Boolean) {
      val currentCall = GlobalRepo.activeUiCall.value?.callForDataManager() ?: return

      if (switchOn) {
        val rxLevel = TKMApp.rxLevel ?: 4.0f
        val txLevel = TKMApp.txLevel ?: 1.5f
        TKMApp.rxLevel = rxLevel
        TKMApp.txLevel = txLevel
        TFSIPUserAgent.instance.adjustAudioLevels(currentCall, rxLevel, txLevel)
        TFSIPUserAgent.instance.getAudioLevels(currentCall).let { (rx, tx) ->
          TKMApp.rxValue = rx
          TKMApp.txValue = tx
        }
      } else {
        val rxLevel = TKMApp.rxLevelD ?: 1.7f
        val txLevel = TKMApp.txLevelD ?: 1.1f
        TKMApp.rxLevelD = rxLevel
        TKMApp.txLevelD = txLevel
        TFSIPUserAgent.instance.adjustAudioLevels(currentCall, rxLevel, txLevel)
        TFSIPUserAgent.instance.getAudioLevels(currentCall).let { (rx, tx) ->
          TKMApp.rxValueD = rx
          TKMApp.txValueD = tx
        }
      }
      switchSpeaker(switchOn)
      if (saveState) {
        speakerIsOnSave = switchOn
      }
    }

    /**
     * Only switches when the device state differs from the saved choice.
     */
    fun restoreSpeakerMode() {
      if (isSpeakerOn() != speakerIsOnSave) {
        switchSpeaker(speakerIsOnSave)
      }
    }

    private fun switchSpeaker(switchOn: Boolean) {
      audioManager.isSpeakerphoneOn = switchOn
    }

    /**
     * Communication mode during a call; normal mode is restored in endUiAndBack.
     */
    private fun switchAudioMode(inVoiceCall: Boolean) {
      audioManager.mode = if (inVoiceCall) AudioManager.MODE_IN_COMMUNICATION else AudioManager.MODE_NORMAL
    }

    /**
     * Values for the ACTION argument, which onCreate compares to set the call direction.
     */
    const val CALL_FROM_DOOR_ACTION = "CALL_FROM_DOOR_ACTION"
    const val CALL_TO_DOOR_ACTION = "CALL_TO_DOOR_ACTION"

    const val CALL_SUB_ACTION_NONE = "NONE"

    // Arguments to pass - Constants
    const val ACTION = "ACTION"
    const val SUB_ACTION = "SUB_ACTION"
    const val NUMBER = "NUMBER"
    const val NAME = "NAME"
    /**
     * Argument key for the call type; its value is one of the CALL_TYPE constants below.
     */
    const val CALL_TYPE = "TYPE"
    const val CALL_TYPE_INTERN = "INTERN"
    const val CALL_TYPE_AUDIO = "AUDIO"
    const val CALL_TYPE_VIDEO = "VIDEO"
    const val CALL_TYPE_STOREY = "STOREY"
    const val CALL_TYPE_UNKNOWN = "UNKNOWN"

    const val CALL_CONTROL_FRAGMENT = "callControlFragment"

    /**
     * Values for callDirection; 0 means neither was set.
     */
    private const val INCOMING_CALL = 2
    private const val OUTGOING_CALL = 1

    /**
     * Minimum milliseconds per frame, about 1000 / 15.
     */
    private const val FPS_15 = 67L

    /**
     * Gap in milliseconds between two ringtone plays.
     */
    private const val RINGTONE_PAUSE = 1000
    private const val VIBRATE_PAUSE = 1000L
    private const val VIBRATE_LENGTH = 1000L

    // Keys for tags
    private const val DRAG_SHADOW_TAG = "key_shadow"

  }

}
