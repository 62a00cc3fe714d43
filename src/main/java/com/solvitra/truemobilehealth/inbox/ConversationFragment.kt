/*
 * Runs a single coach conversation screen: it loads and shows the message thread, sends text and
 * photo messages, and sets up the email and call buttons in the host activity's toolbar. Arguments
 * from newInstance give the conversation and coach ids, and onActivityCreated reads them before
 * wiring listeners and starting a gallery fetch. Messages and gallery pages come back through two
 * broadcasts received between onStart and onStop, which call load and reloadGallery. Sending goes
 * through createMessage, which uses the shared messageIsSending flag to block a second send until
 * the current one clears it. Photos attached as image spans in the chat box are uploaded to S3
 * first, and each resulting URL is sent as a photo message.
 */
package com.solvitra.truemobilehealth.inbox

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AbsListView
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.JsonElement
import com.roughike.bottombar.BottomBar
import com.solvitra.truemobilehealth.AppHelper
import com.solvitra.truemobilehealth.activities.CallActivity
import com.solvitra.truemobilehealth.Constants
import com.solvitra.truemobilehealth.CustomImageSpan
import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.DisplayMood
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.MainApplication
import com.solvitra.truemobilehealth.MediaItem
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.S3CompletionListener
import com.solvitra.truemobilehealth.ServiceType
import com.solvitra.truemobilehealth.logMessagingEvent
import com.solvitra.truemobilehealth.changeBackground
import com.solvitra.truemobilehealth.disable
import com.solvitra.truemobilehealth.formatHeaderTimestamp
import com.solvitra.truemobilehealth.getAllSpans
import com.solvitra.truemobilehealth.getRealName
import com.solvitra.truemobilehealth.getSettingsPrefs
import com.solvitra.truemobilehealth.getSharedPreferences
import com.solvitra.truemobilehealth.getTextString
import com.solvitra.truemobilehealth.getToken
import com.solvitra.truemobilehealth.hide
import com.solvitra.truemobilehealth.hideKeyboard
import com.solvitra.truemobilehealth.permissionGranted
import com.solvitra.truemobilehealth.requestPermission
import com.solvitra.truemobilehealth.show
import com.solvitra.truemobilehealth.managers.NetworkManager
import com.solvitra.truemobilehealth.support.SupportContact
import com.solvitra.truemobilehealth.utils.AmazonS3Util
import com.solvitra.truemobilehealth.utils.GalleryUtil
import com.twilio.voice.RegistrationException
import com.twilio.voice.RegistrationListener
import com.twilio.voice.Voice

import java.io.File
import java.text.ParseException
import java.util.UUID

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI

import org.jetbrains.anko.coroutines.experimental.POOL
import org.jetbrains.anko.makeCall

import retrofit2.Callback
import retrofit2.Response

/**
 * Depends on a host activity that holds the btn_Done, email, phone, video and bottomBar views, and
 * casts it to MainActivity in places, so it must be hosted there.
 */
class ConversationFragment : Fragment() {
    /**
     * Set in onActivityCreated and used for the coach name and support-network lookups.
     */
    lateinit var dbHelper: DatabaseHandler
    private lateinit var mainActivity: AppCompatActivity

    /**
     * Holds the MediaStore URI string of the row made for the last camera capture, so
     * onActivityResult can read it or delete it.
     */
    private var currentPhotoPath = ""

    /**
     * Read from the fragment arguments in onActivityCreated; 0 if the argument is missing.
     */
    var conversationId: Int = 0
    var coachId: Int = 0
    /**
     * Taken from the logged-in user, or from the stored "client_id" preference (default 0); show
     * uses it to pick the messages this user received.
     */
    var currentUserId: Int = 0
    private var mProgress: ProgressBar? = null

    companion object {
        const val PICK_PHOTO = 900
        const val TAKE_PHOTO = 901
        const val REQUEST_STORAGE = 902
        const val REQUEST_CAMERA = 903

        /**
         * Lives on the companion object, so it is shared by every instance of this fragment; while
         * it is true the send button does nothing.
         */
        var messageIsSending = false
        /**
         * Builds the fragment without a coach name, so onActivityCreated falls back to looking the
         * name up in the database.
         */
        fun newInstance(conversationId: Int, coachId: Int): ConversationFragment {
            val fragment = ConversationFragment()
            val args = Bundle()
            args.putInt("conversationId", conversationId)
            args.putInt("coachId", coachId)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(convoId: Int, coachName: String, coachId: Int): ConversationFragment {
            val fragment = ConversationFragment()
            val args = Bundle()
            args.putInt("conversationId", convoId)
            args.putString("coachName", coachName)
            args.putInt("coachId", coachId)
            fragment.arguments = args
            return fragment
        }

        /**
         * Number of gallery items asked for per page, both for the first fetch and for each later
         * page while scrolling.
         */
        const val GALLERY_PAGE_SIZE = 25
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater?.inflate(R.layout.fragment_conversation, container, false)
    }

    /**
     * Order matters here: the arguments and dbHelper must be set before the name lookup, and
     * currentUserId before setupListeners, since the listeners and later loads read them.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Marks the conversation as open; onDestroy, onBackPressed and the client bar click set it
        // back to false.
        MainActivity.conversationOpen = true
        mainActivity = activity as AppCompatActivity
        conversationId = arguments.getInt("conversationId")
        coachId = arguments.getInt("coachId")

        dbHelper = DatabaseHandler.getInstance(activity)

        // A coach name passed in the arguments wins; with a null or empty name the database is
        // asked for the name by coachId.
        if (arguments.getString("coachName").isNullOrEmpty()) {
            view.findViewById<TextView>(R.id.conversation_coach_name).text = dbHelper.getCoachName(coachId)
        } else {
            view.findViewById<TextView>(R.id.conversation_coach_name).text =
                    arguments.getString("coachName")
        }
        // Switches the shared toolbar into conversation mode by showing email and call and hiding
        // Done, the phone symbol and video; onDestroy hides these again.
        activity.findViewById<Button>(R.id.btn_Done).hide()
        activity.findViewById<ImageButton>(R.id.btn_email_symbol).show()
        activity.findViewById<ImageButton>(R.id.btn_phone_call).show()
        activity.findViewById<ImageButton>(R.id.btn_phone_symbol).hide()
        activity.findViewById<ImageButton>(R.id.videoButton).hide()

        (activity as? MainActivity)?.toggleMenu(false)
        // Starts the background request for a calling token so this device can be registered for
        // incoming call invites.
        retrieveAccessToken()
        val coaches = dbHelper.supportNetwork
        // Null when the coach is not in the stored support network; the email handler then fills
        // in an empty address.
        val coach = coaches.find { it.id == coachId }


        activity.findViewById<ImageButton>(R.id.btn_phone_call).setOnClickListener(VideoCallClickListener(this))

        activity.findViewById<ImageButton>(R.id.btn_email_symbol).setOnClickListener {
            val intent = Intent(Intent.ACTION_SENDTO)
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(coach?.email
                    ?: ""))
            intent.data = Uri.parse("mailto:")
            val chooserIntent = Intent.createChooser(intent, "Choose an Email client")
            // The chooser is started in a new task; a device with no email app throws
            // ActivityNotFoundException, which is turned into a short toast.
            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                startActivity(chooserIntent)
            } catch (e: ActivityNotFoundException) {
                val noEmailToast = getString(R.string.msg_no_email_client)
                val toast = Toast.makeText(activity, noEmailToast, Toast.LENGTH_SHORT)
                toast.show()
            }
        }


        view.findViewById<RecyclerView>(R.id.recyclerview_message_list).layoutManager = LinearLayoutManager(activity)



        val currentUser = AppHelper.getCurrentUser()
        // Falls back to the stored client id when no current user object is available, so
        // currentUserId is 0 only if both are missing.
        currentUserId = if (currentUser != null) {
            currentUser.id
        }else{
            activity.getSharedPreferences().getInt("client_id",0)
        }

        setupListeners()

        fetchGalleryImages()
    }

    /**
     * Wires every control on the screen: back to inbox, chat box focus and touch, send, camera,
     * photo library, gallery paging and the keyboard watcher.
     */
    private fun setupListeners() {
        val mainActivity = activity as AppCompatActivity
        view.findViewById<LinearLayout>(R.id.client_bar)
                .setOnClickListener {
                    (activity as? MainActivity)?.toggleMenu(true)
                    mainActivity.findViewById<BottomBar>(R.id.bottomBar).selectTabAtPosition(Constants.TAB.INBOX_TAB)
                    // Returning to the inbox re-selects the inbox tab and replaces this fragment.
                    fragmentManager.beginTransaction().replace(R.id.selectedTabFrame, InboxFragment.newInstance()).commit()
                    MainActivity.conversationOpen = false
                }

        // Hides the keyboard as soon as the chat box loses focus.
        view.findViewById<EditText>(R.id.edittext_chatbox).setOnFocusChangeListener { view, b ->
            if (!b) {
                view.hideKeyboard(activity)
            }
        }

        // Tapping the chat box closes the media holder if it is showing, or otherwise focuses the
        // box; returning false lets the EditText still handle the touch normally.
        view.findViewById<EditText>(R.id.edittext_chatbox).setOnTouchListener { v, event ->
            if (view.findViewById<RelativeLayout>(R.id.mediaHolder).isShown) {
                view.findViewById<ImageButton>(R.id.btn_camera)
                        .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_camera_closed))
                view.findViewById<RelativeLayout>(R.id.mediaHolder).hide()
            } else {
                view.findViewById<ImageButton>(R.id.btn_camera)
                        .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_camera_closed))
                view.findViewById<EditText>(R.id.edittext_chatbox).requestFocus()
            }

            false
        }

        // The send button starts disabled and is turned on only by onTextChanged once the box
        // holds a character that is not whitespace.
        view.findViewById<ImageButton>(R.id.button_chatbox_send).disable()
        view.findViewById<EditText>(R.id.edittext_chatbox).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}

            override fun beforeTextChanged(p0: CharSequence?, start: Int, count: Int, after: Int) {
                // If the user has actually deleted text
                if (after <= 0) {
                    // Check every image span in the chat box
                    for (span in view.findViewById<EditText>(R.id.edittext_chatbox).editableText.getSpans(0, view.findViewById<EditText>(R.id.edittext_chatbox).editableText.length, CustomImageSpan::class.java)) {
                        // If we hit one that starts at this character
                        if (start == view.findViewById<EditText>(R.id.edittext_chatbox).editableText.getSpanStart(span)) {
                            // Clears the grid selection of the gallery item whose uri matches the
                            // span being deleted, so the grid and the chat box stay in step.
                            val adapter = view.findViewById<GridView>(R.id.imageGrid).adapter as ImageAdapter
                            adapter.items?.firstOrNull { it.uri == span.uri }?.isSelected = false
                            // This is a span we're removing
                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }

            override fun onTextChanged(p0: CharSequence?, start: Int, before: Int, count: Int) {
                // Drops all whitespace and newlines before checking length; for example "  \n "
                // gives an empty string, so the button is disabled and dimmed to 0.3 alpha.
                val hasMessage = (p0.toString().trim() + "").replace("(\\s|\\n)+".toRegex(), "").isNotEmpty()
                view.findViewById<ImageButton>(R.id.button_chatbox_send).isEnabled = hasMessage
                view.findViewById<ImageButton>(R.id.button_chatbox_send).alpha = if (hasMessage) 1.0f else .3f
            }
        })

        view.findViewById<ImageButton>(R.id.button_chatbox_send)
                .setOnClickListener {
                    // Any "¢" characters are stripped from the chat box text before it is sent.
                    val text = view.findViewById<EditText>(R.id.edittext_chatbox).getTextString().replace("¢", "")
                    // Sends nothing while a send is still in progress; otherwise the text goes
                    // first, when not empty, and then any attached photo spans are uploaded.
                    if (!messageIsSending) {
                        if (text.isNotEmpty()) {

                            createMessage(text)
                        }
                        extractPhotosFromChatBox()
                    }
                }

        view.findViewById<ImageButton>(R.id.btn_camera).setOnClickListener(MediaHolderToggleListener(this))
        view.findViewById<TextView>(R.id.cameraIcon).setOnClickListener {
            // Permissions are asked for one per tap, camera first and then storage, both under
            // REQUEST_CAMERA; onRequestPermissionsResult does not act on that code, so the user
            // taps again once access is granted.
            if (!activity.permissionGranted(Manifest.permission.CAMERA)) {
                activity.requestPermission(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            }else if (!activity.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                activity.requestPermission(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), REQUEST_CAMERA)
            } else {
                // Inserts an empty JPEG row into MediaStore first, so the camera app has a URI to
                // write the photo into.
                val values = ContentValues(1)
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                val image_uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values)
                //camera intent
                val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The capture is only started when some activity can handle ACTION_IMAGE_CAPTURE;
                // otherwise the inserted row is left as it is.
                if (cameraIntent.resolveActivity(activity.packageManager) != null) {
                    currentPhotoPath = image_uri.toString()
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, image_uri)
                    cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                    startActivityForResult(cameraIntent, TAKE_PHOTO)
                }
            }
        }

        view.findViewById<TextView>(R.id.libraryIcon).setOnClickListener {

            // The library button needs read-storage access only; once it is granted, the system
            // picker is limited to images.
            if (!activity.permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                activity.requestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), REQUEST_STORAGE)
            } else {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.type = "image/*"

                startActivityForResult(intent, PICK_PHOTO)
            }
        }

        view.findViewById<GridView>(R.id.imageGrid).setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(absListView: AbsListView?, scrollState: Int) {
            }

            // Loads the next page when the last item is on screen, no fetch is running and more
            // media exist; for example 10 first plus 15 visible equals a total of 25, so items 25
            // to 50 are asked for.
            override fun onScroll(absListView: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                val lastItem = firstVisibleItem + visibleItemCount
                if (lastItem == totalItemCount && !GalleryUtil.isLoading && totalItemCount < GalleryUtil.gallerySize) {
                    Log.d(javaClass.name, "Loading More Gallery: $totalItemCount •• ${totalItemCount + GALLERY_PAGE_SIZE}")
                    GalleryUtil.getInstance().fetchMedia(activity, totalItemCount, totalItemCount + GALLERY_PAGE_SIZE)
                }
            }
        })

        // The layout listener hides or shows the bottom bar as the soft keyboard opens and closes.
        view.viewTreeObserver.addOnGlobalLayoutListener(getLayoutListener())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the storage request is handled, and only when its first permission is granted, in
        // which case the first gallery page is fetched.
        if (requestCode == REQUEST_STORAGE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchGalleryImages()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Picked and captured photos are appended to the chat box as image spans; they are
        // uploaded only when send is pressed.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                PICK_PHOTO -> {
                    Log.i(javaClass.name, "DATA : " + data?.data)
                    val selectedImage = data?.data
                    if (selectedImage != null) {
                        // For a picked photo, the content URI's path is used as the item name.
                        val item = MediaItem(selectedImage, selectedImage.path, "", null, "1")
                        view.findViewById<EditText>(R.id.edittext_chatbox).append(item.toSpannableString(activity, true))
                    }
                }
                TAKE_PHOTO -> {
                    // Reads the file path of the captured photo from the DATA column of the
                    // MediaStore row made before the capture, and wraps it as a file URI.
                    val cursor = activity.contentResolver.query(Uri.parse(currentPhotoPath), arrayOf(MediaStore.Images.Media.DATA), null, null, null)
                    if (cursor.moveToFirst()) {
                        val photoPath = cursor.getString(0)

                        val file = File(photoPath)
                        val uri = Uri.fromFile(file)

                        val item = MediaItem(uri, file.name, "", null, "1")
                        view.findViewById<EditText>(R.id.edittext_chatbox).append(item.toSpannableString(activity, true))
                    }
                    cursor.close()
                }
            }

        } else if (resultCode == Activity.RESULT_CANCELED && requestCode == TAKE_PHOTO) {

            // A cancelled capture deletes the empty MediaStore row that was inserted for it.
            activity.contentResolver.delete(Uri.parse(currentPhotoPath), null, null)
        }
    }

    /**
     * Reloads the conversation each time the screen comes back, and restores the toolbar buttons;
     * any exception from those lookups is ignored.
     */
    override fun onResume() {
        super.onResume()

        activity.changeBackground(view, R.id.conversationLayout)
        load()
        try {
            mainActivity.findViewById<ImageButton>(R.id.btn_email_symbol).show()
            mainActivity.findViewById<ImageButton>(R.id.btn_phone_call).show()
            mainActivity.findViewById<ImageButton>(R.id.btn_phone_symbol).hide()
            mainActivity.findViewById<ImageButton>(R.id.videoButton).hide()
        } catch (e: Exception) {
        }
    }

    /**
     * The receiver only listens between onStart and onStop, so broadcasts sent while the screen is
     * stopped do not update it; the two calls must stay paired.
     */
    override fun onStart() {
        super.onStart()
        val intentFilter = IntentFilter("com.solvitra.solvitra.updateUI")
        intentFilter.addAction("com.solvitra.solvitra.updateGallery")
        activity.registerReceiver(receiver, intentFilter)
    }

    override fun onStop() {
        super.onStop()
        activity.unregisterReceiver(receiver)
    }

    /**
     * Undoes the toolbar changes from onActivityCreated and shows the menu and bottom bar again
     * before the fragment goes away.
     */
    override fun onDestroy() {
        MainActivity.conversationOpen = false
        activity.findViewById<ImageButton>(R.id.btn_email_symbol).hide()
        activity.findViewById<ImageButton>(R.id.btn_phone_symbol).hide()
        activity.findViewById<ImageButton>(R.id.videoButton).hide()
        activity.findViewById<ImageButton>(R.id.btn_phone_call).hide()
        (activity as? MainActivity)?.toggleMenu(true)
        activity.findViewById<BottomBar>(R.id.bottomBar).show()
        super.onDestroy()
    }

    /**
     * Routes the two app broadcasts: updateUI reloads the messages and updateGallery refreshes the
     * photo grid.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "com.solvitra.solvitra.updateUI" -> load()
                "com.solvitra.solvitra.updateGallery" -> reloadGallery()
            }
        }
    }

    /**
     * The first back press closes the media holder if it is open; a back press with it closed
     * removes this fragment.
     */
    fun onBackPressed() {
        view.findViewById<EditText>(R.id.edittext_chatbox)?.clearFocus()
        if (view.findViewById<RelativeLayout>(R.id.mediaHolder)?.isShown == true) {
            view.findViewById<RelativeLayout>(R.id.mediaHolder)?.hide()
            view.findViewById<ImageButton>(R.id.btn_camera)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_camera_closed))
        } else {
            fragmentManager.beginTransaction().remove(this).commit()
            MainActivity.conversationOpen = false
        }
    }

    /**
     * Needs RECORD_AUDIO; without it the permission is requested under code 0 and no call starts.
     */
    private fun startTwilioCall(coach : SupportContact?) {
        val permissionGranted = activity.permissionGranted(Manifest.permission.RECORD_AUDIO)
        if (permissionGranted) {
            val twilioIntent = Intent(activity, CallActivity::class.java)

            // A non-empty Twilio number on the coach is passed as "coachNumber"; otherwise the
            // coach id is passed so CallActivity gets one of the two.
            if (coach?.twilio_number.isNullOrEmpty() == false) {
                twilioIntent.putExtra("coachNumber", coach?.twilio_number)
            } else {
                twilioIntent.putExtra("coachId", coachId)
            }
            twilioIntent.putExtra("caller_name", coach?.fullName)
            twilioIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            twilioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(twilioIntent)
        } else {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.RECORD_AUDIO), 0)
            AppHelper.permissionRequested = true
        }
    }

    /**
     * The title reads the call label followed by the coach phone; OK dials and dismisses only when
     * the phone is not null.
     */
    private fun showCallDialog(coach: SupportContact?) {
        AlertDialog.Builder(activity)
                .setTitle(getString(R.string.call) + " " + coach?.phone)
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    coach?.phone?.let {
                        activity.makeCall(it)
                        dialog.dismiss()
                    }
                }.setNegativeButton(R.string.cancel, CallDialogDismissListener).create().show()
    }

    /**
     * Fetches the first page of gallery items, from 0 to GALLERY_PAGE_SIZE, when both storage
     * permissions are held; otherwise it asks for storage and camera access together under
     * REQUEST_STORAGE, and onRequestPermissionsResult calls this again once access is granted.
     */
    internal fun fetchGalleryImages() {
        if (activity.permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE) && activity.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            GalleryUtil.getInstance().fetchMedia(activity, 0, GALLERY_PAGE_SIZE)
        } else {
            activity.requestPermission(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), REQUEST_STORAGE)
        }
    }

    /**
     * The grid adapter is made on the first gallery update over GalleryUtil's media list; later
     * updates only notify it of changes.
     */
    private fun reloadGallery() {
        if (view.findViewById<GridView>(R.id.imageGrid).adapter == null) {
            // Create a grid adapter to bind the list of items to our grid view
            view.findViewById<GridView>(R.id.imageGrid).adapter = ImageAdapter(activity, GalleryUtil.getInstance().mediaList, object : GridOnClickListener {
                override fun onClick(position: Int, holder: ImageAdapter.ViewHolder?) {
                    super.onClick(position, holder)
                    val adapter = view.findViewById<GridView>(R.id.imageGrid).adapter as ImageAdapter
                    val item = adapter.fetchItem(position)
                    // Tapping a selected item removes its span and that span's text range from the
                    // chat box; tapping an unselected one marks it and appends its image span.
                    if (item?.isSelected == true) {
                        item.isSelected = false
                        val span = view.findViewById<EditText>(R.id.edittext_chatbox).getAllSpans().firstOrNull { it.uri == item.uri }
                        val start = view.findViewById<EditText>(R.id.edittext_chatbox).editableText.getSpanStart(span)
                        val end = view.findViewById<EditText>(R.id.edittext_chatbox).editableText.getSpanEnd(span)
                        view.findViewById<EditText>(R.id.edittext_chatbox).editableText.removeSpan(span)
                        view.findViewById<EditText>(R.id.edittext_chatbox).editableText.replace(start, end, "")
                    } else {
                        item?.isSelected = true
                        view.findViewById<EditText>(R.id.edittext_chatbox).append(item?.toSpannableString(activity))
                    }
                    adapter.notifyDataSetChanged()
                }
            })
        } else {
            (view.findViewById<GridView>(R.id.imageGrid).adapter as ImageAdapter).notifyDataSetChanged()
        }

        // Once more than one page is loaded, the grid jumps back near its end; for example 50
        // items selects position 40.
        val position = view.findViewById<GridView>(R.id.imageGrid).adapter.count

        if (position > GALLERY_PAGE_SIZE) {
            view.findViewById<GridView>(R.id.imageGrid).setSelection(position - 10)
        }
    }

    /**
     * Runs loadConversation in a coroutine on the UI context, so the result can touch views
     * directly.
     */
    internal fun load() {
        async(UI) { loadConversation() }
    }

    @Throws(ParseException::class)
    internal fun show(messages: List<Message>, displayMoods: List<DisplayMood>) {
        // Only unread messages sent by "User" and addressed to currentUserId count as received;
        // messages this user sent are left alone.
        val receivedMessages = messages.filter { !it.read && it.senderType == "User" && it.recipientId == currentUserId }

        markMessagesAsRead(receivedMessages.map { it.id })

        receivedMessages.forEach { it ->
            activity.logMessagingEvent(it.serviceType, false)
        }

        // groupBy keeps the order in which each header first appears, so two days give
        // [Header(day1), m1, m2, Header(day2), m3] when the messages arrive in time order.
        val items = messages.groupBy { it.createdAt.formatHeaderTimestamp() }
                .flatMap {
                    mutableListOf(HeaderItem("${it.key}") as ListItem)
                            .plus(it.value.map { MessageItem(it) })
                }

        // On the first call the adapter is made and the list scrolls to the bottom; later calls
        // swap in the new list and scroll only if it grew.
        if (view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter == null) {
            view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter = MessageListAdapter(activity, items.toMutableList(), displayMoods.toMutableList())
            scrollToBottom()
        } else {
            val adapter = view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter as MessageListAdapter
            val preSize = adapter.listItems.size
            (view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter as MessageListAdapter).listItems = items.toMutableList()
            if (preSize < items.size) {
                scrollToBottom()
            }
        }

        // The empty-state text takes its coach term from the settings preferences, with "coach" as
        // the default.
        view.findViewById<TextView>(R.id.conversation_empty_state).text = getString(R.string.coaches_empty_text, activity.getSettingsPrefs().getString("coach_term", "coach"))

        if (messages.isEmpty()) {
            view.findViewById<RecyclerView>(R.id.recyclerview_message_list).visibility = View.GONE
            view.findViewById<TextView>(R.id.conversation_empty_state).visibility = View.VISIBLE
        } else {
            view.findViewById<RecyclerView>(R.id.recyclerview_message_list).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.conversation_empty_state).visibility = View.GONE
        }

        view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter.notifyDataSetChanged()

    }

    /**
     * For each image span in the chat box, this clears the box, adds a loading row to the message
     * list and uploads the image; each finished upload is sent as a photo message.
     */
    private fun extractPhotosFromChatBox() {
        val s3client = AmazonS3Util.getInstance()
        for (span in view.findViewById<EditText>(R.id.edittext_chatbox).getAllSpans()) {
            val adapter = view.findViewById<GridView>(R.id.imageGrid).adapter as ImageAdapter
            // Matches a gallery item by name against the span tag; singleOrNull gives null when
            // there is no match or more than one, and then the span's own uri is uploaded.
            val mediaItem = adapter.items?.filter { it.name == span.tag }?.singleOrNull()

            view.findViewById<EditText>(R.id.edittext_chatbox).text.clear()
            view.findViewById<EditText>(R.id.edittext_chatbox).text.removeSpan(span)
            mediaItem?.isSelected = false
            adapter.notifyDataSetChanged()

            view.findViewById<EditText>(R.id.edittext_chatbox).clearFocus()
            view.findViewById<ImageButton>(R.id.button_chatbox_send).disable()

            (view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter as MessageListAdapter).addItem(LoadingItem())
            scrollToBottom()

            // The stored auth token, or an empty string, is handed to every upload.
            val token = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "")
            if (mediaItem != null) {
                s3client.uploadFile(activity, token, mediaItem, object : S3CompletionListener {
                    override fun onComplete(resultUrl: String) {
                        super.onComplete(resultUrl)
                        createMessage(resultUrl, ServiceType.PHOTO.getRealName())
                    }
                })
            } else {
                span.uri?.let {
                    s3client.uploadFile(activity, token, MediaItem(it), object : S3CompletionListener {
                        override fun onComplete(resultUrl: String) {
                            super.onComplete(resultUrl)
                            createMessage(resultUrl, ServiceType.PHOTO.getRealName())
                        }
                    }, true)
                }
            }
        }
    }

    /**
     * Sets messageIsSending before anything else, so a second tap is ignored until the flag is
     * cleared by the offline path, by an exception or by the code the send reports back to.
     */
    private fun createMessage(newMessage: String, messageType: String? = null) {
        try {
            messageIsSending = true

            // A fresh random UUID string is sent with each message; the message type is passed
            // only when one is given, as for photos.
            val messageCall = when {
                messageType.isNullOrEmpty() -> MainApplication.tenantApi.sendMessage(getToken(activity), UUID.randomUUID().toString(), conversationId, newMessage)
                else -> MainApplication.tenantApi.sendMessage(getToken(activity), UUID.randomUUID().toString(), conversationId, newMessage, messageType)
            }


            // With no connection the send stops here, shows a toast and clears the flag; the built
            // call is never executed.
            if (NetworkManager.isNotConnected(activity)) {
                activity.runOnUiThread {
                    val sendBlockedText = getString(R.string.unable_to_send_network, "message")
                    Toast.makeText(activity, sendBlockedText, Toast.LENGTH_SHORT).show()
                }
                messageIsSending = false
                return
            }

            // If nothing cancels this 10 second timer first, a dialog reports that the network is
            // unreachable; the 1 second ticks do nothing.
            var timer = object : CountDownTimer(10000, 1000) {
                override fun onFinish() {
                    try {
                        val alertDialog = AlertDialog.Builder(activity).setMessage(R.string.message_no_network).setTitle(R.string.title_network_unreachable)
                                .setCancelable(false)
                                .setPositiveButton(R.string.ok, MessageSendingResetListener).create()
                        alertDialog.show()
                    } catch (ignored: Exception) {
                    }

                }

                override fun onTick(millisUntilFinished: Long) {}
            }.start()

            // The request runs on a background pool, and the timer goes with it.
            async(POOL) { sendMessage(messageCall, timer) }
        } catch (e: Exception){
            messageIsSending = false
        }
    }

    /**
     * Marks the given ids as read on a background pool, and only when the list is not empty.
     */
    private fun markMessagesAsRead(ids: List<String>) {
        if (ids.isEmpty()) {
            Log.d("markAsRead", "Nothing to mark")
        } else {
            async(POOL) { ConversationMarkAsRead(this@ConversationFragment, ids).run() }
        }
    }

    /**
     * Scrolls to the last item of the message list; the safe call skips this when the fragment has
     * no view.
     */
    internal fun scrollToBottom() {
        view?.findViewById<RecyclerView>(R.id.recyclerview_message_list)?.scrollToPosition(view.findViewById<RecyclerView>(R.id.recyclerview_message_list).adapter.itemCount - 1)
    }

    /**
     * The getter builds a new listener on each access; on success it stores the Twilio access
     * token in shared preferences, and on error it logs the code and message.
     */
    private val registrationListener: RegistrationListener
        get() {
            return object : RegistrationListener {
                override fun onRegistered(accessToken: String, fcmToken: String) {
                    Log.d(javaClass.name, "Successfully registered FCM")
                    activity?.getSharedPreferences()?.edit()?.putString("twilio_access_token", accessToken)?.apply()
                }

                override fun onError(error: RegistrationException, accessToken: String, fcmToken: String) {
                    val message = String.format(
                            "Registration Error: %d, %s",
                            error.errorCode, error.message)
                    error.printStackTrace()
                    Log.e(javaClass.name, message)
                }
            }
        }

    /**
     * Registers for incoming calls over FCM, and only when a Firebase token is already there.
     */
    private fun registerForCallInvites(accessToken: String) {
        val fcmToken = FirebaseInstanceId.getInstance().token
        if (fcmToken != null) {
            Log.i(javaClass.name, "Registering with FCM")
            Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener)
        }
    }

    /**
     * Asks the tenant API for a calling token with the auth token and Firebase device token from
     * two separate preference files; a body's "token" field is passed on for call registration,
     * and failures are ignored.
     */
    private fun retrieveAccessToken() {
        val deviceToken = activity.getSharedPreferences("device", Context.MODE_PRIVATE).getString("firebase_token", "")
        val token = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE).getString("auth_token", "")

        val accessTokenCall = MainApplication.tenantApi.getAccessToken(token, "android", deviceToken, "production")

        accessTokenCall.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: retrofit2.Call<JsonElement>, response: Response<JsonElement>) {
                Log.d(javaClass.name, "::" + response.code())
                Log.d(javaClass.name, "" + response.message())
                val body = response.body()
                if (body != null) {
                    val token = body.asJsonObject.get("token").asString
                    registerForCallInvites(token)
                }

            }

            override fun onFailure(call: retrofit2.Call<JsonElement>, t: Throwable) {
            }
        })

    }

    /**
     * Treats the gap between the root view height and the visible frame bottom as the keyboard;
     * for example with a height of 2000 and a bottom of 1200 the gap of 800 is over 300, so the
     * bottom bar hides.
     */
    private fun getLayoutListener(): ViewTreeObserver.OnGlobalLayoutListener {
        return object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                val conversationView = view
                conversationView?.let {
                    conversationView.getWindowVisibleDisplayFrame(r)
                    val screenHeight = conversationView.rootView.height

                    val keypadHeight = screenHeight - r.bottom
                    if (keypadHeight > screenHeight * 0.15) {
                        // keyboard is opened
                        (activity as MainActivity).bottomBar.hide()
                    } else {
                        // keyboard is closed
                        (activity as MainActivity).bottomBar.show()
                    }
                }

            }
        }
    }
}
