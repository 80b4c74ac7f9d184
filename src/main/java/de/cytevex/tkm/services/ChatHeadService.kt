/*
 * Runs a started service that draws a draggable icon over other apps through WindowManager, from
 * onCreate until onDestroy. The touch listener tells drags from taps: it records the start
 * position on ACTION_DOWN, moves the window once the finger has travelled past a threshold, and
 * consumes ACTION_UP after a drag so that the tap handler does not fire. A tap hides the icon and
 * starts ControlActivity.
 */
package de.cytevex.tkm.services

import android.app.Service
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import de.cytevex.tkm.R
import de.cytevex.tkm.TKMApp
import de.cytevex.tkm.control.ControlActivity
import de.tw.kotlinutils.dpsToPixel

// A Service that adds a ChatHead over all apps.
// CAVE: The app requires SYSTEM_ALERT_WINDOW permission, which the user needs to manually enable!!

class ChatHeadService: Service() {
    companion object {
        /**
         * Measured in raw pixels, not dp. Movement larger than this on either axis turns the
         * gesture into a drag.
         */
        const val PIXEL_FOR_MOVE = 15
    }

    private val log = TKMApp.logger.getLoggerKt(this::class.java)
    private lateinit var windowManager: WindowManager
    private lateinit var params: WindowManager.LayoutParams
    /**
     * The ImageView is created lazily, on first use in onCreate, after the service context has
     * been attached.
     */
    private val chatHeadImage by lazy {
        ImageView(this)
    }

    /**
     * These fields hold the window position and the finger position captured on ACTION_DOWN. Each
     * move is computed relative to them.
     */
    private var initialX: Int = 0
    private var initialY: Int = 0
    private var initialTouchX: Float = 0f
    private var initialTouchY: Float = 0f
    private var wasMoved = false

    override fun onCreate() {
        super.onCreate()

        windowManager = getSystemService(WindowManager::class.java)!!
        val layoutType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_PHONE

        chatHeadImage.setImageResource(R.drawable.ic_chat_head_v01_48dp)
        chatHeadImage.visibility = View.VISIBLE

        chatHeadImage.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                view?.let {
                    // The icon stays invisible after a tap, because this file never sets it back
                    // to VISIBLE.
                    it.visibility = View.INVISIBLE
                    startActivity(ControlActivity.chatHeadCallIntent)
                }
            }
        })

        params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            layoutType,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT
        )
        // With TOP|START gravity, x and y are offsets from the top-left corner, starting at 16 dp
        // by 100 dp.
        params.gravity = Gravity.TOP or Gravity.START
        params.x = dpsToPixel(16)
        params.y = dpsToPixel(100)

        chatHeadImage.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        initialX = params.x
                        initialY = params.y
                        initialTouchX = event.rawX
                        initialTouchY = event.rawY
                        wasMoved = false
                        // Returning false lets the view's own handling run, so that a tap can
                        // still produce a click.
                        return false
                    }
                    MotionEvent.ACTION_UP -> {
                        // Returning true after a drag consumes the up event, so that the click
                        // listener does not fire.
                        if(wasMoved) return true
                        return false
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val dropX = (event.rawX - initialTouchX).toInt()
                        val dropY = (event.rawY - initialTouchY).toInt()
                        // Once wasMoved is set, every later move follows the finger, even below
                        // the threshold. For example, a move of 10 px right and 20 px down passes
                        // the threshold on y, and the icon moves to initialX+10, initialY+20.
                        if(wasMoved || Math.abs(dropX) > PIXEL_FOR_MOVE|| Math.abs(dropY) > PIXEL_FOR_MOVE) {
                            params.x = initialX + dropX
                            params.y = initialY + dropY
                            windowManager.updateViewLayout(chatHeadImage, params)
                            wasMoved = true
                        }
                    }
                }
                return false
            }
        })

        windowManager.addView(chatHeadImage, params)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The view must be removed from the WindowManager, otherwise the overlay would outlive the
        // service.
        windowManager.removeView(chatHeadImage)
    }

    override fun onBind(intent: Intent): IBinder? {
        // Binding is not supported, so the service can only be started.
        return null
    }
}
