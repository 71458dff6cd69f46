/*
 * Shows a sorted list of quiz words and lets the user flip a word between known and unknown. Each
 * row shows the word, a rating equal to its bucket, and one icon: a bulb for known or quizzable
 * words, or a mastered or sleeping badge. Tapping a bulb opens a confirm dialog. Confirming
 * updates the WordListItem and its WordState, queues an event, and rewrites the word's progress
 * row. It then recomputes the bucket totals for the quiz and the course, re-sorts with
 * WordListItemSorter and redraws the list. The items list is shared by getView, the dialog and the
 * sorter, and every change to it is followed by a sort and notifyDataSetChanged.
 */
package com.galteren.cambridgemobile.ui.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.galteren.android.core.constants.Constants;
import com.galteren.android.core.data.InternalProgress;
import com.galteren.android.core.data.Progress;
import com.galteren.android.core.data.db.EventsDB;
import com.galteren.android.core.data.db.ProgressDB;
import com.galteren.android.core.data.db.ReflectionDB;
import com.galteren.android.core.data.events.EventQueue;
import com.galteren.android.core.data.models.AbstractModel;
import com.galteren.android.core.data.models.InternalModels;
import com.galteren.android.core.data.models.ModelHelper;
import com.galteren.android.core.data.models.Models;
import com.galteren.android.core.util.ECStringUtils;
import com.galteren.cambridgemobile.R;
import com.galteren.cambridgemobile.activity.WordListActivity;
import com.galteren.cambridgemobile.constants.AppConstants;

import java.text.ParseException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WordListAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	private LayoutInflater dialogInflater;
	private List<WordListItem> items;
	private InternalModels.VocabQuiz quiz;
	private Models.Course course;
	private int quizTypeId;
	private Context context;
	/**
	 * Filled by initTextView from the theme's alert message color; it is overwritten each time a
	 * dialog opens.
	 */
	private ColorStateList textColor = null;
	
	/**
	 * A null list becomes an empty LinkedList. Otherwise the caller's own list is kept and sorted
	 * in place, so the caller sees the new order too.
	 */
	public WordListAdapter(Activity act, List<WordListItem> itms, InternalModels.VocabQuiz quz, Models.Course crs, int qtid) {
		super();
		if (itms==null) {
			itms = new LinkedList<WordListItem>();
		}
		inflater = act.getLayoutInflater();
		dialogInflater = act.getLayoutInflater();
		items = itms;
		quiz = quz;
		course = crs;
		quizTypeId = qtid;
		context = act;
		Collections.sort(items, new WordListItemSorter());
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int pos, View cnvtView, ViewGroup parent) {
		View v = cnvtView;
		ViewHolder holder;
		// A row view is inflated only when none is recycled, and its child views are cached in a
		// ViewHolder stored as the view's tag, so a recycled row skips findViewById.
		if (v == null) {
			v = inflater.inflate(R.layout.cambridge_word_listitem, null);
			holder = new ViewHolder();
			holder.wordLabel = (TextView)v.findViewById(R.id.word_label);
			holder.wordRating = (RatingBar)v.findViewById(R.id.word_rating_bar);
			holder.wordKnown = (ImageView)v.findViewById(R.id.word_known_unknown);
			holder.wordMasterSleep = (ImageView)v.findViewById(R.id.word_master_sleep);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		WordListItem item = (WordListItem)getItem(pos);
		
		// The position goes into the icon tags so the one shared click listener can find its item;
		// it must be set on every bind because a recycled view still carries its old position.
		holder.wordKnown.setTag(pos);
		holder.wordMasterSleep.setTag(pos);
		
        holder.wordLabel.setText(item.quizWord.getName());
        holder.wordRating.setRating(item.bucket);
        // The listener is cleared first so that only the branches that show the bulb attach it
        // again.
        holder.wordKnown.setOnClickListener(null);
        
        
        // The order of the branches matters: known is tested first, so a known word whose bucket
        // has reached MAX_BUCKET still shows the lit bulb rather than the mastered badge.
        if(item.known){
			holder.wordKnown.setVisibility(View.VISIBLE);
			holder.wordMasterSleep.setVisibility(View.GONE);
			holder.wordKnown.setOnClickListener(wordKnownStatusListener);
			holder.wordKnown.setBackgroundResource(R.drawable.icons_bulb_on);
        } else if (item.bucket >= Constants.MAX_BUCKET) { //mastered word
			holder.wordKnown.setVisibility(View.GONE);
			holder.wordMasterSleep.setVisibility(View.VISIBLE);
			holder.wordMasterSleep.setBackgroundResource(R.drawable.icons_word_mastered);
        } else if (item.readyToQuiz){ //Quizzable: in case not master, but word is ready to quiz
        	holder.wordKnown.setVisibility(View.VISIBLE);
			holder.wordMasterSleep.setVisibility(View.GONE);
			holder.wordKnown.setOnClickListener(wordKnownStatusListener);
			holder.wordKnown.setBackgroundResource(R.drawable.icons_bulb_off);
        } else {    //this else block also includes the scenario "(item).localSleeping"
        	holder.wordKnown.setVisibility(View.GONE);
			holder.wordMasterSleep.setVisibility(View.VISIBLE);
        	holder.wordMasterSleep.setBackgroundResource(R.drawable.icons_word_sleep);
        }
		
		return v;
	}
	
    /**
     * Parses readyDate with the ISO pattern, subtracts the synchronized current time and turns the
     * millisecond gap into whole days, rounded up. For example, 36 hours ahead is 129,600,000 ms,
     * which is 1.5 days and returns 2. A null, blank or past date returns 0. If parsing fails, the
     * ready time becomes the synchronized current time.
     */
    public static int getRemainingDays(Context context, String readyDate) {
    	if(readyDate!=null && readyDate.trim().length()!=0){
			System.out.println("readyDate: "+readyDate);
			long readyDateLong = 0;
			
			try {
				readyDateLong = ECStringUtils.getSynchronizedDateLong(context, readyDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			} catch (ParseException e) {
				e.printStackTrace();
				readyDateLong = ECStringUtils.getSynchronizedDateLong(context);
			}
			System.out.println("readyDate long: "+readyDateLong);
			long synchGmtTimeLong = ECStringUtils.getSynchronizedDateLong(context);
			System.out.println("synch server time: "+synchGmtTimeLong);
			
			long ready = readyDateLong - synchGmtTimeLong;
			System.out.println("ready: "+ready);
			
			System.out.println("ready in days: "+(float)ready/1000/60/60/24);
			
			if (ready>=0) {
				System.out.println("ready in days, ceiling: "+(int)Math.ceil((float)ready/1000/60/60/24));
				return (int)Math.ceil((float)ready/1000/60/60/24);
			}
			return 0;
    	}

		return 0;
	}
	
    /**
     * Caches the four child views of one row; it is stored as the row view's tag.
     */
    public static class ViewHolder {
    	TextView wordLabel;
		RatingBar wordRating;
		ImageView wordKnown;
		ImageView wordMasterSleep;
    }
    
    /**
     * A snapshot of one word's list state. If the word has no WordState, favorite and known stay
     * false, bucket 0 and readyDate null.
     */
    public static class WordListItem {
		public InternalModels.QuizWord quizWord;
		boolean favorite;
		public boolean known;
		public int bucket;
		public String readyDate;
		public boolean readyToQuiz;
		public boolean knownEventsPending;
		public boolean localSleeping;
		public WordListItem(Context context, InternalModels.QuizWord quizWord, boolean readyToQuiz, boolean localSleeping, boolean knownEventsPending) {
			super();
			this.quizWord = quizWord;
			
			if (quizWord.getWordState() != null) {
				// The state stores flags as ints, and only the value 1 counts as true.
				this.favorite = ( quizWord.getWordState().isFavorite() == 1 ) ? true : false;
				this.known = ( quizWord.getWordState().isKnown() == 1 ) ? true : false;
				this.bucket = quizWord.getWordState().getBucket();
				this.readyDate = quizWord.getWordState().getReadyDate();
			}
			this.readyToQuiz = readyToQuiz;
			this.knownEventsPending = knownEventsPending;
			this.localSleeping = localSleeping;
		}
		public InternalModels.QuizWord getQuizWord() {
			return quizWord;
		}
		/**
		 * Keeps the item's flag and the underlying WordState in step. If the word has no state
		 * yet, a default one is created and attached, so updateKnownUnknown has a row to persist.
		 */
		public void setKnown(boolean known) {
			this.known = known;
			InternalModels.WordState wordState = quizWord.getWordState();
			if (wordState!=null) {
				wordState.setKnown( known ? 1 : 0 );
			} else {
				wordState = getDefaultWordState(quizWord);
				wordState.setKnown( known ? 1 : 0 );
				quizWord.setWordState(wordState);
			}
		}
		
	}
    
    /**
     * Reads the position that getView stored in the tapped icon's tag.
     */
    private View.OnClickListener wordKnownStatusListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Switch which modal is shown to the user:
			int position = (Integer)v.getTag();
			showKnownDialog(position, v);
		}
	};
	
	/**
	 * The dialog text and the large image describe the change that confirming would make, based on
	 * the item's current known flag. On confirm the flag is flipped before the event is queued and
	 * progress is written, because both read the new value. Sorting comes next, and
	 * notifyDataSetChanged last so that rows are rebound in the new order.
	 */
	private void showKnownDialog(int position, final View v) {
				
		// Inflate the custom view and create the alert:
		View knownUnknownDialogView = dialogInflater.inflate(R.layout.known_unknown_word_status, null);
		final WordListItem item = (WordListItem)getItem(position);
		
		final ImageView wordImg = (ImageView) knownUnknownDialogView.findViewById(R.id.word_known_unknown_img);
			
		final TextView wordText = (TextView) knownUnknownDialogView.findViewById(R.id.word_known_unknown_text);
		// Calling this shows and dismisses a throwaway dialog only to copy its message text color.
		initTextView(wordText);
		
		wordImg.setImageResource( getKnownImgLarge(item.known) );
		wordText.setText(Html.fromHtml(getDialogText(item.known, item.quizWord.getName())));
		
		AlertDialog.Builder knownUnknownBuilder = new AlertDialog.Builder(context);
		knownUnknownBuilder.setView(knownUnknownDialogView);
		knownUnknownBuilder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				// Perform appropriate logic:
				if (item.known) {
					item.known = false;
					// Update and show cached db changes:
					item.setKnown(false);
					// v is the tapped row icon; its image is swapped at once to match the new
					// state.
					v.setBackgroundResource( getKnownImgSmall(item.known) );
				} else {
					item.known = true;
					// Update and show cached db changes:
					item.setKnown(true);
					v.setBackgroundResource( getKnownImgSmall(item.known) );
				}
				
				// Add event to events db:
				queueKnownWordEvent(item);
				// Update progress db:
				updateKnownUnknown(item);
				// Sort known words and bucket list:
				Collections.sort(items, new WordListItemSorter());
				
				// This cast requires the adapter to have been built with a WordListActivity; any
				// other Activity throws ClassCastException here.
				WordListActivity act = (WordListActivity) context;
				act.showOrHideStartQuizButton(true);
				
				notifyDataSetChanged();
				dialog.dismiss();
			}
		});
		
		knownUnknownBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		knownUnknownBuilder.create();
		knownUnknownBuilder.show();
	}
	
	/**
	 * The large dialog image shows the state after confirming: a known word shows the unlit bulb.
	 */
	private int getKnownImgLarge(boolean known) {
		return known? R.drawable.icons_bulb_off : R.drawable.icons_bulb_on;
	}
	
	/**
	 * The small row icon shows the current state, matching the bulbs set in getView.
	 */
	private int getKnownImgSmall(boolean known) {
		return known? R.drawable.icons_bulb_on : R.drawable.icons_bulb_off;
	}
	
	/**
	 * known selects the "mark as unknown" wording, because confirming would unmark the word.
	 * Courses in INFOCUS_IDS get their own variant of each string.
	 */
	private String getDialogText(boolean known, String word){
		if(known){ // if known true
			if (AppConstants.INFOCUS_IDS.contains(course.getId())) {
				return context.getString(R.string.word_unknown_infocus, word);
			} 
			return context.getString(R.string.word_unknown, word);
		} else {
			if (AppConstants.INFOCUS_IDS.contains(course.getId())) {
				return context.getString(R.string.word_known_infocus, word);
			}
			return context.getString(R.string.word_known, word);
		}
	}
	
	private void queueKnownWordEvent(WordListItem item) {
		// The event is stamped with synchronized time in the same ISO pattern used to parse ready
		// dates.
		EventQueue.queueKnownWordEvent(context, quiz.getId(), quizTypeId, ECStringUtils.getSynchronizedDateString(context, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"), item.getQuizWord(), item.known, item.getQuizWord().getWordHeadId());
	}
	
	/**
	 * Both databases are opened and put into transactions. The edited WordState is replaced by a
	 * delete then an insert keyed on "id". Every root word of the quiz is then read back to total
	 * the user's and the maximum bucket counts. Both transactions are committed and closed before
	 * the totals are saved as progress values.
	 */
	private void updateKnownUnknown(WordListItem item) {
		ReflectionDB progDB = ProgressDB.getInstance(context);
		SQLiteDatabase sqlProgDB = progDB.openDB();
		ReflectionDB eventsDB = EventsDB.getInstance(context);
		SQLiteDatabase sqlEventDB = eventsDB.openDB();

		sqlProgDB.beginTransaction();
		sqlEventDB.beginTransaction();
		
		try {
			InternalModels.WordState wordState = item.getQuizWord().getWordState();
			if ( wordState.isKnown() == 1 ) {
			}
			
			progDB.delete(sqlProgDB, wordState, "id");
			progDB.insert(sqlProgDB, wordState);
			
			int userBucketCount = 0;
			int maxBucketCount = 0;
			
			// User / bucket accounting
    		for (AbstractModel qw : quiz.getRootQuizWords(context)) {
    			InternalModels.QuizWord qWord = ((InternalModels.RootQuizWord)qw).getWordDetail(context);
    			
    			InternalModels.WordState qWordState;
    			// This read runs inside the same transaction, so the row just inserted for the
    			// edited word is the one seen.
    			qWordState = progDB.retrieve(sqlProgDB, new InternalModels.WordState(), "id", Integer.valueOf(qWord.getWordHeadId()));
    			
    			if (qWordState != null) {
    				qWord.setWordState(qWordState);
    			} else {
    				// A word never studied is counted as new: not known, bucket 0.
    				qWordState = getDefaultWordState(qWord);
    			}
    			
    			String readyToQuizState = (qWordState==null)?null:qWordState.getReadyDate();
    			int wordId = qWord.getId();
    			boolean localSleeping = EventQueue.shouldForceLocalSleepOnWord(context,eventsDB,sqlEventDB,wordId);
    			boolean readyToQuiz = InternalModels.WordState.isReadyToQuiz(context,wordId,readyToQuizState,localSleeping);
    			EventQueue.areAnyKnownEventsPending(context,eventsDB,sqlEventDB,wordId);
    			
				// In NGSL/NAWL courses a word counts with its real bucket, unless it is known
				// (isKnown 1). An isKnown value other than 0 or 1 counts only when the word is not
				// ready to quiz or sits at MAX_BUCKET. In other courses each word adds MAX_BUCKET
				// to the maximum, and adds MAX_BUCKET to the user count if its bucket is nonzero.
				// For example, buckets 0, 2 and MAX give a user count of 2·MAX out of 3·MAX.
				if (AppConstants.NGSL_NAWL_IDS.contains(course.getId())) {
					if (qWordState.isKnown() != 1) {
						if ( qWordState.isKnown() == 0 ) {
							userBucketCount += qWordState.getBucket();
							maxBucketCount += Constants.MAX_BUCKET;
						} else if ( !readyToQuiz || (qWordState.getBucket() == Constants.MAX_BUCKET) ) {
							userBucketCount += qWordState.getBucket();
							maxBucketCount += Constants.MAX_BUCKET;
						}
					}
				} else {
					if (qWordState.getBucket() != 0) {
						userBucketCount += Constants.MAX_BUCKET;
					}
					maxBucketCount += Constants.MAX_BUCKET;
				}
	    	}
			
			// Both databases are committed before either is closed.
			sqlProgDB.setTransactionSuccessful();
			sqlEventDB.setTransactionSuccessful();
			sqlProgDB.endTransaction();
			sqlProgDB.close();
			sqlEventDB.endTransaction();
			sqlEventDB.close();
			
			InternalProgress.setProgress(context, quiz, "TotalBucketCount", Integer.toString(maxBucketCount));

			String progressPos = Progress.getProgress(context, quiz, "UserBucketCount");
			String courseProgressPos = Progress.getProgress(context, course, "UserBucketCount");
			int userQuizBuckets = 0;
			int userCourseBuckets = 0;
			if (progressPos != null) {
				userQuizBuckets = Integer.parseInt(progressPos);
			}
			if (courseProgressPos != null) {
				userCourseBuckets = Integer.parseInt(courseProgressPos);
			}
			// The course count moves by the same amount as this quiz's count. For example, a
			// stored quiz value of 10, a course value of 40 and a new count of 12 give a diff of 2
			// and a course value of 42. A missing stored value counts as 0.
			int diff = userBucketCount - userQuizBuckets;
			userCourseBuckets += diff;
			
			InternalProgress.setProgress(context, quiz, "UserBucketCount", Integer.toString(userBucketCount));
			InternalProgress.setProgress(context, course, "UserBucketCount", Integer.toString(userCourseBuckets));
			
		} catch(Exception e) {
			e.printStackTrace();
			// A failure before the transactions ended rolls both back and releases the databases.
			if (sqlProgDB.inTransaction()) {
				sqlProgDB.endTransaction();
				sqlProgDB.close();
				sqlEventDB.endTransaction();
				sqlEventDB.close();
			}
		}
	}
	
	/**
	 * Builds a WordState from a JSON object that holds only the word's head id. It returns null if
	 * building the JSON throws JSONException.
	 */
	private static InternalModels.WordState getDefaultWordState(InternalModels.QuizWord quizWord) {
		InternalModels.WordState wordState = null;
		try {
			JSONObject wordStateJSON = new JSONObject();
			wordStateJSON.put("wordHeadID", quizWord.getWordHeadId());
			wordState = ModelHelper.buildWordState(wordStateJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return wordState;
	}
	
	// Applies the default alert dialog message color to the given text view
	private TextView initTextView(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage("");
		AlertDialog ad = builder.create();
		// The dialog is shown so that its layout exists and the message view can be found, then it
		// is dismissed straight away.
		ad.show();
		TextView bodyTextView = (TextView) ad.findViewById(android.R.id.message);
		textColor = bodyTextView.getTextColors();
		ad.dismiss();

		TextView tv = (TextView) v;
		tv.setTextColor(textColor);
		
		return tv;
	}

	
	/**
	 * Orders the words as follows: unknown before known; among unknown words, those below
	 * MAX_BUCKET before mastered ones; then words that are not locally sleeping first; then a null
	 * readyDate first; then words not sleeping before sleeping ones; and finally the earlier ready
	 * date first. Ties return 0.
	 */
	class WordListItemSorter implements Comparator<WordListItem> {
		
		@Override
		public int compare(WordListItem lhs, WordListItem rhs) {
			int ret = 0;
			if (lhs.known && !rhs.known) ret = 1;
			else if (!lhs.known && rhs.known) ret = -1;
			else if (lhs.known && rhs.known) ret = 0;
			else if (lhs.bucket >= Constants.MAX_BUCKET && rhs.bucket < Constants.MAX_BUCKET) ret = 1;
			else if (lhs.bucket < Constants.MAX_BUCKET && rhs.bucket >= Constants.MAX_BUCKET) ret = -1;
			else if(lhs.bucket >= Constants.MAX_BUCKET && rhs.bucket >= Constants.MAX_BUCKET) ret = 0;
			else {
				boolean localSleepLeft = lhs.localSleeping;
				boolean localSleepRight = rhs.localSleeping;
				
				if (localSleepLeft && !localSleepRight) ret = 1;
				else if (!localSleepLeft && localSleepRight) ret = -1;
				else if (localSleepLeft && localSleepRight) ret = 0;
				else if (lhs.readyDate!=null && rhs.readyDate==null) ret = 1;
				else if (lhs.readyDate==null && rhs.readyDate!=null) ret = -1;
				else if (lhs.readyDate==null && rhs.readyDate==null) ret = 0;
				else if (isSleeping(lhs.readyDate) && !isSleeping(rhs.readyDate)) ret = 1;
				else if (!isSleeping(lhs.readyDate) && isSleeping(rhs.readyDate)) ret = -1;
				else if (isSleeping(lhs.readyDate) && isSleeping(rhs.readyDate)) ret = 0;
				else {
					try {
						long leftReadyTimestamp = ECStringUtils.getDateLong(lhs.readyDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						long rightReadyTimestamp = ECStringUtils.getDateLong(rhs.readyDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
						long diff = leftReadyTimestamp - rightReadyTimestamp;
						// Unequal timestamps return at once. Equal ones, or a ParseException, fall
						// through and return ret, which is still 0.
						if (diff>0) return 1;
						else if (diff<0) return -1;
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			}
			return ret;
		}
		
		/**
		 * A word is sleeping when it has a ready date that, by synchronized time, has not yet been
		 * reached.
		 */
		private boolean isSleeping(String readyDate) {
			return readyDate!=null && !ECStringUtils.isReadyToQuiz(context, readyDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		}
		
	}
    
}
