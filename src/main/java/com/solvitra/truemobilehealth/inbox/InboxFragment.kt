/*
 * Shows the user's coach conversations in a RecyclerView. It reads them from the shared
 * DatabaseHandler on a background pool and hands them to the adapter on the UI thread.
 * onActivityCreated must run before onResume, because it sets the layout manager, mainActivity and
 * dbHelper that loading and button hiding depend on. A broadcast receiver, registered in onStart
 * and unregistered in onStop, reloads the list whenever the update action arrives. Tapping a row
 * stacks a ConversationFragment over the tab frame, and an empty list shows a message naming the
 * configured coach term instead.
 */
package com.solvitra.truemobilehealth.inbox

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.support.v7.app.ActionBar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import com.solvitra.truemobilehealth.DatabaseHandler
import com.solvitra.truemobilehealth.MainActivity
import com.solvitra.truemobilehealth.R
import com.solvitra.truemobilehealth.changeBackground
import com.solvitra.truemobilehealth.getSettingsPrefs
import com.solvitra.truemobilehealth.hide
import com.solvitra.truemobilehealth.logViewEvent
import com.solvitra.truemobilehealth.permissionGranted
import com.solvitra.truemobilehealth.requestPermission

import java.util.Objects

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.android.UI
import org.jetbrains.anko.coroutines.experimental.POOL

class InboxFragment : Fragment()
{
	private lateinit var dbHelper: DatabaseHandler
	private lateinit var mainActivity: AppCompatActivity

	override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View?
	{
		val v = inflater?.inflate(R.layout.fragment_inbox, container, false)
		val actionBar: ActionBar? = (activity as AppCompatActivity).supportActionBar
		actionBar!!.show()

		val settings = activity.getSharedPreferences("preferences", Context.MODE_PRIVATE)

		// The title is the app name when it matches ignoring case; otherwise it is the stored
		// tenant_name, or an empty string if none is saved.
		if (resources.getString(R.string.app_name).equals("The Addictions Coach", true))
		{
			Objects.requireNonNull((activity as AppCompatActivity).supportActionBar)!!
					.customView.findViewById<TextView>(R.id.title_text).text =
					resources.getString(R.string.app_name)
		}
		else
		{
			Objects.requireNonNull((activity as AppCompatActivity).supportActionBar)!!
					.customView.findViewById<TextView>(R.id.title_text).text =
					settings.getString("tenant_name", "")
		}

		return v
	}

	override fun onActivityCreated(savedInstanceState: Bundle?)
	{
		super.onActivityCreated(savedInstanceState)
		mainActivity = activity as AppCompatActivity
		// The vertical layout manager is set here, so the adapter that show attaches later needs
		// none of its own.
		view.findViewById<RecyclerView>(R.id.conversations_table).layoutManager = LinearLayoutManager(activity)
		dbHelper = DatabaseHandler.getInstance(activity)
	}

	override fun onResume()
	{
		super.onResume()
		activity.changeBackground(view, R.id.inboxContainer)
		load()
		// Any exception thrown while hiding the activity's call, email and video buttons is
		// swallowed, so resuming the inbox always goes on.
		try
		{
			mainActivity.findViewById<ImageButton>(R.id.btn_phone_call).hide()
			mainActivity.findViewById<ImageButton>(R.id.btn_phone_symbol).hide()
			mainActivity.findViewById<ImageButton>(R.id.btn_email_symbol).hide()
			mainActivity.findViewById<ImageButton>(R.id.videoButton).hide()
		}
		catch (e: Exception)
		{
		}
	}

	private fun load()
	{
		async(UI) {
			// The database read runs on POOL; await suspends the UI coroutine without blocking the
			// main thread.
			val conversations = async(POOL) {
				dbHelper.conversations
			}
			// The inbox may have been left while the database was read.
			conversations.await().let { if (view != null) show(it) }
		}
	}

	internal fun show(conversations: List<ConversationCoach>)
	{
		// Only the first call builds the adapter and its click handler; later reloads just swap
		// the list into the existing adapter.
		if (view.findViewById<RecyclerView>(R.id.conversations_table).adapter == null)
		{
			view.findViewById<RecyclerView>(R.id.conversations_table).adapter = InboxRecyclerAdapter(activity,
					conversations) { conversation ->
				Log.d(this@InboxFragment.javaClass.name, conversation.conversationId.toString())
				activity.logViewEvent("Conversation")
				// The conversation is added rather than replacing the inbox, so the inbox stays
				// underneath; a null id becomes 0 and a null coach name an empty string.
				this@InboxFragment.fragmentManager
						.beginTransaction()
						.add(R.id.selectedTabFrame,
								ConversationFragment.newInstance(conversation.conversationId ?: 0,
										conversation.coachName
												?: "", conversation.coachId), "conversation")
						.commit()
			}
		}
		else
		{
			(view.findViewById<RecyclerView>(R.id.conversations_table).adapter as InboxRecyclerAdapter)
					.conversationList = conversations
		}

		// The term is capitalized, so a stored "mentor" reads "Mentor"; with nothing stored it
		// falls back to "Coach".
		view.findViewById<TextView>(R.id.client_empty_view).text = getString(
				R.string.coaches_empty_text,
				activity.getSettingsPrefs().getString("coach_term", "Coach")
						.capitalize())
		// Exactly one of the list and the empty message is visible at a time.
		if (conversations.isEmpty())
		{
			view.findViewById<RecyclerView>(R.id.conversations_table).visibility = View.GONE
			view.findViewById<TextView>(R.id.client_empty_view).visibility = View.VISIBLE
		}
		else
		{
			view.findViewById<RecyclerView>(R.id.conversations_table).visibility = View.VISIBLE
			view.findViewById<TextView>(R.id.client_empty_view).visibility = View.GONE
		}
		// Refreshes the rows both for a newly built adapter and for one whose list was just
		// replaced.
		view.findViewById<RecyclerView>(R.id.conversations_table).adapter!!.notifyDataSetChanged()
	}

	// Reloads the conversation list when the UI update broadcast arrives
	private val receiver = object : BroadcastReceiver()
	{
		override fun onReceive(contxt: Context?, intent: Intent?)
		{
			when (intent?.action)
			{
				"com.solvitra.solvitra.updateUI" -> {
					load()
				}
			}
		}
	}

	override fun onStart()
	{
		super.onStart()
		// Registering here and unregistering in onStop limits reloads to the time the fragment is
		// started.
		activity.registerReceiver(
				receiver, IntentFilter("com.solvitra.solvitra.updateUI"))

		// Request audio permission
		if (!activity.permissionGranted("android.permission.RECORD_AUDIO"))
		{
			activity.requestPermission(arrayOf("android.permission.RECORD_AUDIO"), 0)
		}
	}

	override fun onStop()
	{
		super.onStop()
		activity.unregisterReceiver(receiver)
	}

	companion object
	{
		@JvmStatic
		fun newInstance(): InboxFragment = InboxFragment()
	}

	override fun onDestroyView()
	{
		super.onDestroyView()

		// Unlike onResume, these calls are not wrapped in a try, so a failure here is not
		// swallowed; afterwards the menu is turned back on when the host is a MainActivity.
		mainActivity.findViewById<ImageButton>(R.id.btn_phone_call).hide()
		mainActivity.findViewById<ImageButton>(R.id.btn_phone_symbol).hide()
		mainActivity.findViewById<ImageButton>(R.id.btn_email_symbol).hide()
		mainActivity.findViewById<ImageButton>(R.id.videoButton).hide()

		(activity as? MainActivity)?.toggleMenu(true)
	}
}
