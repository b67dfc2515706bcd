/*
 * Key listener for the TV player activity, where type picks which view it serves and every branch
 * reads and drives state on the shared activity. Type 0 resets the overlay hide timer on key-down
 * and defers to playbackRequest, while type 1 leaves the info overlay for the player controller.
 * Types 2 and 3 run the program guide, entering the list and handling keys inside it. Type 4, type
 * 5 and the default type serve three navigation columns, and each first offers the key to its
 * KeyRepeatScroller. A true return consumes the key, while false lets the platform's own focus
 * handling go on.
 */
package app.ui;

import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.albevo.wave_iptv.ChaineTVEntity;
import com.albevo.wave_iptv.VideoPlayerActivity_TV;


import java.time.LocalDate;
import java.util.List;

public final class TvKeyHandler implements View.OnKeyListener {
	public final int type;
	public final VideoPlayerActivity_TV activity;

	public TvKeyHandler(VideoPlayerActivity_TV videoPlayerActivity_TV, int i) {
		this.type = i;
		this.activity = videoPlayerActivity_TV;
	}

	public TvKeyHandler(VideoPlayerActivity_TV videoPlayerActivity_TV, LinearLayoutManager linearLayoutManager) {
		this.type = 3;
		this.activity = videoPlayerActivity_TV;
	}

	@Override // android.view.View.OnKeyListener
	public final boolean onKey(View view, int i, KeyEvent keyEvent) {
		boolean z = false;
		VideoPlayerActivity_TV videoPlayerActivity_TV = this.activity;
		switch (this.type) {
			case 0:
				// Action 0 is KeyEvent.ACTION_DOWN. Only key-downs reset the timer, but every
				// event is passed to playbackRequest.
				if (keyEvent.getAction() == 0) {
					videoPlayerActivity_TV.resetHideOverlayTimer();
				}
				return videoPlayerActivity_TV.playbackRequest.onKey(view, i, keyEvent);
			case 1:
				// 19 is DPAD_UP and 4 is BACK. Only their key-down is consumed, which leaves the
				// overlay and shows the controls.
				if (keyEvent.getAction() == 0 && (i == 19 || i == 4)) {
					videoPlayerActivity_TV.hideInfoOverlay();
					PlayerView playerView = videoPlayerActivity_TV.playerView;
					if (playerView != null) {
						playerView.setUseController(true);
						videoPlayerActivity_TV.playerView.showController();
					}
					z = true;
				}
				return z;
			case 2:
				if (keyEvent.getAction() == 0) {
					// DPAD_DOWN (20) enters the program list only when the list exists and its
					// adapter has items; otherwise false leaves focus to move normally. BACK
					// closes the guide.
					if (i == 20) {
						if (videoPlayerActivity_TV.categoryRecyclerView == null) {
							return false;
						}
						RecyclerView.Adapter<?> programAdapter = videoPlayerActivity_TV.channelAdapter3;
						if (programAdapter == null || programAdapter.getItemCount() <= 0) {
							return false;
						}
						videoPlayerActivity_TV.categoryRecyclerView.requestFocus();
						videoPlayerActivity_TV.categoryRecyclerView.post(new PlayerTask(videoPlayerActivity_TV, 26));
					} else if (i != 4) {
						return false;
					} else {
						videoPlayerActivity_TV.closeProgramGuide();
					}
					z = true;
				}
				return z;
			case 3:
				// Inside the list, BACK closes the guide, LEFT (21) and RIGHT (22) change the
				// date, and CENTER (23) and ENTER (66) click the focused row. DPAD_UP is consumed
				// only on the row at adapter position 0, so focus does not move up out of the
				// first row.
				if (keyEvent.getAction() == 0) {
					if (i == 4) {
						videoPlayerActivity_TV.closeProgramGuide();
					} else if (i != 22 && i != 21) {
						if (i != 23 && i != 66) {
							return i == 19 && videoPlayerActivity_TV.categoryRecyclerView.getFocusedChild() != null
									&& videoPlayerActivity_TV.categoryRecyclerView.getChildAdapterPosition(videoPlayerActivity_TV.categoryRecyclerView.getFocusedChild())
									== 0;
						}
						View focusedChild = videoPlayerActivity_TV.categoryRecyclerView.getFocusedChild();
						if (focusedChild == null) {
							return false;
						}
						if (videoPlayerActivity_TV.categoryRecyclerView.indexOfChild(focusedChild) == -1) {
							Log.w("VideoPlayerActivity_TV", "DPAD_CENTER/ENTER on ProgramList: focusedChild not a direct child or not clickable.");
							return false;
						}
						focusedChild.performClick();
					} else if (videoPlayerActivity_TV.dateAdapter != null) {
						// Move the selected EPG date one day left or right
						LocalDate U = VideoPlayerActivity_TV.toLocalDate(videoPlayerActivity_TV.selectedDate);
						DateAdapter dateTabAdapter = videoPlayerActivity_TV.dateAdapter;
						List<LocalDate> list = dateTabAdapter.model.dates;
						// The index steps by one within the list bounds: with 7 dates, RIGHT at
						// index 6 stays at 6 and nothing reloads, while LEFT at index 3 moves to
						// 2. LEFT and RIGHT are consumed even when no date adapter exists.
						int iG = dateTabAdapter.indexOf(U);
						int i6 = iG;
						if (i == 22 && iG < list.size() - 1) {
							i6 = iG + 1;
						} else if (i == 21 && iG > 0) {
							i6 = iG - 1;
						}
						if (i6 != iG) {
							LocalDate localDate = list.get(i6);
							videoPlayerActivity_TV.dateAdapter.setSelectedDate(localDate);
							// The activity keeps the date as an org.threeten.bp LocalDate, so the
							// java.time value is rebuilt from its year, month and day.
							videoPlayerActivity_TV.selectedDate = localDate == null ? null : org.threeten.bp.LocalDate.of(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth());
							ProgramListAdapter programListAdapter = videoPlayerActivity_TV.channelAdapter3;
							if (programListAdapter != null) {
								programListAdapter.selectedDate = localDate;
								// currentPosition is reset to -1 for any date but today.
								if (!localDate.equals(LocalDate.now())) {
									programListAdapter.currentPosition = -1;
								}
							}
							ChaineTVEntity chaineTVEntity = videoPlayerActivity_TV.currentChannel;
							if (chaineTVEntity != null) {
								videoPlayerActivity_TV.loadProgramsForDate(chaineTVEntity, videoPlayerActivity_TV.selectedDate);
							}
							videoPlayerActivity_TV.categoryRecyclerView.requestFocus();
							// After the reload starts, focus returns to the list and a PlayerTask
							// runs 100 ms later.
							videoPlayerActivity_TV.categoryRecyclerView.postDelayed(new PlayerTask(videoPlayerActivity_TV, 21), 100L);
						}
					}
					z = true;
				}
				return z;
			case 4:
				// First column: a key the scroller handles returns true. Up and down move the
				// selection, RIGHT marks column 1 active and returns false, LEFT is consumed with
				// no action, and BACK closes the panel.
				KeyRepeatScroller keyRepeatScroller = videoPlayerActivity_TV.categoryAdapter;
				if (keyRepeatScroller == null || !keyRepeatScroller.onKey(i, keyEvent)) {
					if (keyEvent.getAction() != 0) {
						return false;
					}
					if (i != 4) {
						if (i != 19 && i != 20) {
							if (i != 21) {
								if (i == 22) {
									videoPlayerActivity_TV.activeNavColumn = 1;
									videoPlayerActivity_TV.selectFocusColumn(1, true);
								}
								return false;
							}
						} else {
							return VideoPlayerActivity_TV.moveSelection(videoPlayerActivity_TV.channelList, i);
						}
					} else {
						videoPlayerActivity_TV.closeNavigationPanel();
					}
				}
				return true;
			case 5:
				// Middle column: LEFT and RIGHT mark columns 0 and 2 active and return false, and
				// CENTER or ENTER selects the focused item.
				KeyRepeatScroller keyRepeatScroller2 = videoPlayerActivity_TV.channelFocusHelper;
				if (keyRepeatScroller2 == null || !keyRepeatScroller2.onKey(i, keyEvent)) {
					if (keyEvent.getAction() != 0) {
						return false;
					}
					if (i == 4) {
						videoPlayerActivity_TV.closeNavigationPanel();
					} else if (i != 66 && i != 23) {
						if (i != 19 && i != 20) {
							if (i == 21) {
								videoPlayerActivity_TV.activeNavColumn = 0;
								videoPlayerActivity_TV.selectFocusColumn(0, false);
							} else if (i == 22) {
								videoPlayerActivity_TV.activeNavColumn = 2;
								videoPlayerActivity_TV.selectFocusColumn(2, true);
							}
							return false;
						}
						return VideoPlayerActivity_TV.moveSelection(videoPlayerActivity_TV.channelListView, i);
					}
					videoPlayerActivity_TV.selectFocusedItem();
				}
				return true;
			default:
				// Last column: LEFT marks column 1 active and returns false, while RIGHT is
				// consumed and does nothing.
				KeyRepeatScroller keyRepeatScroller3 = videoPlayerActivity_TV.channelAdapter;
				if (keyRepeatScroller3 == null || !keyRepeatScroller3.onKey(i, keyEvent)) {
					if (keyEvent.getAction() != 0) {
						return false;
					}
					if (i == 4) {
						videoPlayerActivity_TV.closeNavigationPanel();
					} else if (i != 66 && i != 23) {
						if (i != 19 && i != 20) {
							if (i == 21) {
								videoPlayerActivity_TV.activeNavColumn = 1;
								videoPlayerActivity_TV.selectFocusColumn(1, false);
							} else if (i == 22) {
								return true;
							}
							return false;
						}
						return VideoPlayerActivity_TV.moveSelection(videoPlayerActivity_TV.epgRecyclerView, i);
					}
					videoPlayerActivity_TV.selectFocusedItem();
				}
				return true;
		}
	}
}
