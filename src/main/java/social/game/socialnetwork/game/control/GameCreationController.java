/*
 * Runs the client side of the GameSearch SignalR hub. createHubAndSubscribe registers handlers for
 * server events, which decode string payloads with getByteFromString into protobuf DTOs, update
 * local state and announce the result as permission-protected broadcasts. Outgoing calls go
 * through the inherited invokeMethod with an OnFinishedListener, and most of them treat the reply
 * "I.OK" as success for an optional OnCompletionListener. Large payloads such as a started game,
 * suggested users or a game to restore arrive first as an operation id, and their bytes come later
 * through a ChunksHelper listener. The fanUsers list is filled by like events and read by
 * startGame, while isInGameSearch, the onCreate/leaveGameSearch counter, isGameStarted and
 * gameSearchRunnable together decide when the search is stopped after a delay.
 */
package social.game.socialnetwork.game.control;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.hubs.HubProxy;

import social.game.socialnetwork.App.App;
import social.game.socialnetwork.App.AppConstants;
import social.game.socialnetwork.App.CtrlReg;
import social.game.socialnetwork.App.conrollers.BaseController;
import social.game.socialnetwork.App.conrollers.ConnectionController;
import social.game.socialnetwork.App.helpers.ChunksHelper;
import social.game.socialnetwork.game.ui_control.MyFutureIdolCacheManager;
import social.game.socialnetwork.model.message.Conversation;
import social.game.socialnetwork.model.settings.GameQuestion;
import social.game.socialnetwork.model.user.AccountUser;
import social.game.socialnetwork.model.user.User;
import social.game.socialnetwork.model.user.UserConversationTable;
import social.game.socialnetwork.proto_model.AllProtosList.GameUserFavoriteDto;
import social.game.socialnetwork.proto_model.AllProtosList.IdDto;
import social.game.socialnetwork.proto_model.AllProtosList.LikeGameQuestionAnswerDto;
import social.game.socialnetwork.proto_model.AllProtosList.List_IdDto;
import social.game.socialnetwork.proto_model.AllProtosList.UserLikeChangedDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.ConversationDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.CurrentGameDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameQuestionAskDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameQuestionDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameSearchLeaveDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameSelectionDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameStatus;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameUserDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.GameUserFansDto;
import social.game.socialnetwork.proto_model.AllProtosRefList.List_GameUserDto;

/**
 * Relies on inherited members, such as appContext, invokeMethod, subscribeOnReceiveChunks,
 * getByteFromString and getStringFromByte, for every server exchange and broadcast below.
 */
public class GameCreationController extends BaseController {

	/**
	 * Assigned only in createHubAndSubscribe and null until then, so every invokeMethod call in
	 * this class depends on that method having run first.
	 */
	protected HubProxy gameSearchHub;
	/**
	 * Users who liked this user during the search, kept unique by userId through addFanUser. A
	 * synchronized list guards single calls only, so code that iterates it must hold its lock, as
	 * addFanUser and startGame do.
	 */
	List<User> fanUsers = Collections.synchronizedList(new ArrayList<User>());
	/**
	 * Set before StartGameSearch is sent, so a repeated startGameSearch call takes the
	 * already-searching branch. It is cleared by a failed start, by the delayed stop, by startGame
	 * and by leaveGameSearchImmidaiatly.
	 */
	private boolean isInGameSearch = false;
	/**
	 * Net number of onCreate calls not yet matched by leaveGameSearch. The delayed search stop is
	 * scheduled only when a leave brings it to exactly zero.
	 */
	private int counterGameCreatingActivity = 0;
	/**
	 * Set when StartGame succeeds, so that the next leaveGameSearch consumes the flag instead of
	 * scheduling a search stop.
	 */
	private boolean isGameStarted = false;
	/**
	 * Holds the last delayed stop posted by leaveGameSearch, so that startGameSearch can cancel it
	 * from the connection handler.
	 */
	private Runnable gameSearchRunnable;
	private MyFutureIdolCacheManager userManager;

	public GameCreationController(Context appContext) {
		super(appContext);
	}

	@Override
	protected void createHubAndSubscribe() {
		// The proxy must exist before the subscribe calls below. Each subscribe binds a handler to
		// one server method name on the shared connection.
		gameSearchHub = ConnectionController.get().getConnection()
				.createHubProxy(GAME_SEARCH_HUB);

		// Chunk handling is subscribed on this hub before the handlers that wait on ChunksHelper
		// operation ids.
		subscribeOnReceiveChunks(gameSearchHub);
		gameSearchHub.subscribe(ON_USER_LEAVE_GAME_SEARCH)
				.addReceivedHandler(new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						// msg[0] carries the protobuf bytes as a string. If parseFrom fails on
						// that payload, the exception propagates out of run and no broadcast is
						// sent.
						String leaveDtoBytes = msg[0].getAsString();
						GameSearchLeaveDto dto = GameSearchLeaveDto
								.parseFrom(getByteFromString(leaveDtoBytes));

						String userId = dto.getUserId();
						// removeFanUser runs before the broadcast, so receivers that query
						// getFanUsers do so after the removal attempt.
						removeFanUser(userId);

						Intent intent = new Intent();
						intent.putExtra(AppConstants.USER_ID, userId);
						intent.setAction(AppConstants.BROADCAST_ACTION_USER_LEAVE_GAME_SEARCH);
						// An ordered broadcast limited by BROADCAST_PERMISSION reaches only
						// receivers that hold that permission, one at a time in priority order.
						appContext.sendOrderedBroadcast(intent,
								AppConstants.BROADCAST_PERMISSION);

					}
				});

		gameSearchHub.subscribe(ON_USER_LIKE_YOU).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						String likeUserBytes = msg[0].getAsString();
						GameUserDto dto = GameUserDto.parseFrom(getByteFromString(likeUserBytes));
						// If the same userId likes again, addFanUser ignores the duplicate, but
						// the NEW_GAME_FAN broadcast below is still sent for it.
						User userWhoLikes = User.createUserFromGameUserDto(dto);
						addFanUser(userWhoLikes);

						Intent intent = new Intent();
						intent.putExtra(AppConstants.USER_ID, userWhoLikes.userId);
						intent.setAction(AppConstants.BROADCAST_ACTION_NEW_GAME_FAN);
						appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
					}
				});

		gameSearchHub.subscribe(ON_USER_LIKE_CHANGED).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						String likeUserBytes = msg[0].getAsString();
						// Uses the same payload type and broadcast action as the
						// subscribeReviewUser reply, so receivers get identical extras (like
						// count, max and encrypted user id) from both paths.
						UserLikeChangedDto dto = UserLikeChangedDto.parseFrom(getByteFromString(likeUserBytes));
						int currentLikes = dto.getCurrentLikes();
						String userId = dto.getEncryptedUserId();
						int maxLikes = dto.getMaxLikes();

						Intent intent = new Intent();
						intent.putExtra(AppConstants.COUNT_LIKES, currentLikes);
						intent.putExtra(AppConstants.MAX_COUNT, maxLikes);
						intent.putExtra(AppConstants.USER_ID, userId);
						intent.setAction(AppConstants.BROADCAST_ACTION_GAME_SEARCH_OTHER_USER_RECEIVE_LIKE);
						appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
					}
				});

		gameSearchHub.subscribe(ON_CAN_NOT_START_GAME).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {
						// This event is only logged; no broadcast is sent and the search flags
						// stay as they are.
						Log.e("App_ERROR", "ON_CAN_NOT_START_GAME");
					}
				});

		gameSearchHub.subscribe(ON_GAME_STARTED).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						msg[0].getAsString();
						// The game itself arrives later as reassembled chunks keyed by the
						// operation id in msg[1], and this handler returns before that happens.
						String operationId = msg[1].getAsString();
						ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
							@Override
							public void onReceived(byte[] eventBytes) {
								// With null bytes from ChunksHelper the event is only logged, so
								// no game is created and no start broadcast is sent.
								if (eventBytes == null) {
									Log.e("App_ERROR", "ON_GAME_STARTED subscribe chunks helper error");
								} else {
									try {
										GameDto gameDto = GameDto.parseFrom(eventBytes);
										int gameTime = gameDto.getGameTime();

										// initGame runs before the broadcast, so
										// chatGameController already holds the new game and its
										// questions when receivers react.
										initGame(gameDto, gameTime);

										// Goes through the registry's gameCreationController,
										// clearing its fanUsers and sending ClearFanUsers with no
										// listener.
										CtrlReg.get().gameCreationController.resetGameSearch();

										// notify
										Intent intent = new Intent();
										intent.setAction(AppConstants.BROADCAST_ACTION_START_GAME);
										appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
									} catch (InvalidProtocolBufferException e) {
										App.printException(e);
									}
								}
							}
						});
					}
				});

		gameSearchHub.subscribe(ON_GAME_FINISHED).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						// msg[0] is sent as the TIME extra and msg[1] is the game id, which is
						// compared against the current game conversation id.
						int timeSelectFan = msg[0].getAsInt();
						String gameId = msg[1].getAsString();

						// Reaches only non-idol users in the current game. The idol gets its
						// select-favourite prompt from ON_SELECT_FAVORITE, with IS_IDOL set to
						// true.
						if (gameId.equalsIgnoreCase(CtrlReg.get().chatGameController.getConversation().conversationId)
								&& !CtrlReg.get().chatGameController.isIdolThisUser()) {
							Intent intent = new Intent();
							intent.putExtra(AppConstants.TIME, timeSelectFan);
							intent.putExtra(AppConstants.IS_IDOL, false);
							intent.setAction(AppConstants.BROADCAST_ACTION_SELECT_FAVORITE);
							appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
						}

					}
				});

		gameSearchHub.subscribe(ON_GAME_OVER).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						// The payload holds three values: an idol flag, the game id and the fan
						// count.
						boolean isIdolGameOver = msg[0].getAsBoolean();
						String gameId = msg[1].getAsString();
						int fanCount = msg[2].getAsInt();

						Log.e("GAME", " ====== >>>>>>>> ON_GAME_OVER :: isIdolGameOver : " + isIdolGameOver);

						if (gameId.equalsIgnoreCase(CtrlReg.get().chatGameController.getConversation().conversationId)) {

							// The order of the branches matters. Zero fans wins even when
							// isIdolGameOver is true, and the favourite check runs only for
							// non-idols when the idol did not end the game. For example, fanCount
							// 0 with isIdolGameOver true sends IDOL_LEFT_GAME with IS_IDOL set to
							// true.
							if (fanCount == 0) {

								Intent intent = new Intent();
								intent.putExtra(AppConstants.IS_IDOL, true);
								intent.setAction(AppConstants.BROADCAST_ACTION_IDOL_LEFT_GAME);
								appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
							} else if (isIdolGameOver) {

								Intent intent = new Intent();
								intent.setAction(AppConstants.BROADCAST_ACTION_IDOL_LEFT_GAME);
								intent.putExtra(AppConstants.IS_IDOL, false);
								appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);

							} else if (!CtrlReg.get().chatGameController.isIdolThisUser()) {
								// If no favourite id is recorded, the broadcast carries
								// IDOL_CHOOSE_NOONE instead of a user id.
								if (CtrlReg.get().chatGameController.getFavoriteId() == null) {

									Intent intent = new Intent();
									intent.setAction(AppConstants.BROADCAST_ACTION_IDOL_LEFT_GAME);
									intent.putExtra(AppConstants.IDOL_CHOOSE_NOONE, true);
									appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
								} else {
									Intent intent = new Intent();
									intent.putExtra(AppConstants.USER_ID, CtrlReg.get().chatGameController.getFavoriteId());
									intent.setAction(AppConstants.BROADCAST_ACTION_NOTIFY_SELECTION_FAVORITE);
									// This one is a plain sendBroadcast, so every permitted
									// receiver gets it at once, with no ordering and no way to
									// abort it.
									appContext.sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
								}
							}
						}
					}
				});

		gameSearchHub.subscribe(ON_NOTIFY_SELECTION_FAVORITE)
				.addReceivedHandler(new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						String favoritId = msg[0].getAsString();
						String gameId = msg[1].getAsString();

						if (gameId.equalsIgnoreCase(CtrlReg.get().chatGameController.getConversation().conversationId)
								&& !CtrlReg.get().chatGameController.isIdolThisUser()) {
							// The favourite is stored only for non-idols in the current game.
							// ON_GAME_OVER later reads it to choose between the no-one broadcast
							// and the notify-selection broadcast.
							CtrlReg.get().chatGameController.setFavoriteId(favoritId);
						}
					}
				});

		gameSearchHub.subscribe(ON_SELECT_FAVORITE).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						String result = msg[0].getAsString();
						GameSelectionDto dto = GameSelectionDto
								.parseFrom(getByteFromString(result));
						int selectionTime = dto.getSelectionTime();
						List<GameUserFansDto> fansDtos = dto.getFansList();

						// Maps each fan's userId to their like count. If a userId repeats, the
						// last count wins.
						Map<String, Integer> likeMap = new HashMap<>();

						for (GameUserFansDto fan : fansDtos) {
							likeMap.put(fan.getUserId(), fan.getLikeCount());
						}

						// The like map is stored before the game-id and idol check below, so it is
						// replaced for every ON_SELECT_FAVORITE event, whatever the game or role.
						CtrlReg.get().chatGameController.setLikeMap(likeMap);

						String gameId = msg[1].getAsString();
						if (gameId.equalsIgnoreCase(CtrlReg.get().chatGameController
								.getConversation().conversationId) && CtrlReg.get().chatGameController.isIdolThisUser()) {
							// Only the idol of the current game is prompted, with selectionTime
							// passed as the TIME extra.
							Intent intent = new Intent();
							intent.putExtra(AppConstants.TIME, selectionTime);
							intent.putExtra(AppConstants.IS_IDOL, true);
							intent.setAction(AppConstants.BROADCAST_ACTION_SELECT_FAVORITE);
							appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
						}
					}
				});

		gameSearchHub.subscribe(ON_USER_LEFT_GAME).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						String userId = msg[0].getAsString();
						String gameId = msg[1].getAsString();

						if (gameId.equalsIgnoreCase(CtrlReg.get().chatGameController
								.getConversation().conversationId)) {
							// userLeftGame runs before the check below, so getOtherUsers is read
							// after it has run.
							CtrlReg.get().chatGameController.userLeftGame(userId);

							// The broadcast is skipped only when this user is the idol and no
							// other users remain. For example, the idol with getOtherUsers size 0
							// gets nothing, while the idol with 1 other user, or any non-idol,
							// gets USER_LEFT_GAME.
							if(!(CtrlReg.get().chatGameController.getIdol().userId.equalsIgnoreCase(CtrlReg.get().profileController.getThisUser().userId)
									&& CtrlReg.get().chatGameController.getOtherUsers().size() == 0)) {
								Intent intent = new Intent();
								intent.putExtra(AppConstants.USER_ID, userId);
								intent.setAction(AppConstants.BROADCAST_ACTION_USER_LEFT_GAME);
								appContext.sendBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
							}
						}
					}
				});

		gameSearchHub.subscribe(ON_QUESTION_ASKED).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {

						String questionBytes = msg[0].getAsString();
						String gameId = msg[1].getAsString();

						if (gameId.equalsIgnoreCase(CtrlReg.get().chatGameController
								.getConversation().conversationId)) {

							// The payload is parsed only after the game id matches, so questions
							// for another game are never decoded.
							GameQuestionAskDto dto = GameQuestionAskDto
									.parseFrom(getByteFromString(questionBytes));
							int time = dto.getQuestionTime();
							GameQuestionDto question = dto.getQuestion();
							String text = question.getQuestion();
							// The question text, time and order go out as extras; nothing is
							// stored locally for the question here.
							Intent intent = new Intent();
							intent.putExtra(AppConstants.TEXT, text);
							intent.putExtra(AppConstants.TIME, time);
							intent.putExtra(AppConstants.ORDER,
									question.getOrder());
							intent.setAction(AppConstants.BROADCAST_ACTION_QUESTION_ASKED);
							appContext.sendOrderedBroadcast(intent, AppConstants.BROADCAST_PERMISSION);
						}
					}
				});

		gameSearchHub.subscribe(ON_KARMA_CHANGED).addReceivedHandler(
				new Action<JsonElement[]>() {

					@Override
					public void run(JsonElement[] msg) throws Exception {
						// The karma is stored through AccountUser.getCreateAccountUser, and no
						// broadcast follows.
						Double karma = msg[0].getAsDouble();
						Log.d("KARMA", "ON_KARMA_CHANGED karma = " + karma);
						AccountUser.getCreateAccountUser().setKarma(karma);
					}
		});
	}

	/**
	 * Saves the game conversation marked activeInGame, loads its member users from local tables,
	 * passes them with the idol id, question count and time to chatGameController.createGame, then
	 * saves the questions. Returns whether the idol's id matches this user's id, compared ignoring
	 * case.
	 */
	public boolean initGame(GameDto gameDto, int time) {

		ConversationDto converDto = gameDto.getConversation();
		GameUserDto idolGameUser = gameDto.getIdolUser();
		User idolUser = User.createUserFromGameUserDto(idolGameUser);
		boolean isThisUserIdol = idolUser.userId
				.equalsIgnoreCase(CtrlReg.get().profileController
						.getThisUser().userId);
		Conversation gameConversation = Conversation
				.createConversationFromConversationDto(converDto);
		gameConversation.activeInGame = true;
		// The conversation is saved before its members are read from UserConversationTable by
		// conversation id.
		gameConversation.saveSafe();

		List<String> allUsersIds = UserConversationTable
				.getAllUserForConversation(gameConversation.conversationId);

		List<User> allUsers = new ArrayList<>();
		for (String id : allUsersIds) {
			// removeFanUser treats User.selectById as able to return null, so an id with no local
			// row adds a null entry here.
			allUsers.add(User.selectById(id));
		}

		int questionAmount = gameDto.getGameQuestionsCount();

		CtrlReg.get().chatGameController.createGame(allUsers,
				idolUser.userId, gameConversation.conversationId,
				questionAmount, time);

		List<GameQuestionDto> questions = gameDto.getGameQuestionsList();

		for (GameQuestionDto question : questions) {
			// Each question is saved through GameQuestion with the flag true; no result is
			// collected.
			GameQuestion.createQuestionFromGameQuestion(question, true);
		}

		return isThisUserIdol;
	}

	/**
	 * Server-side counterpart of clearing fanUsers. As with most calls here, only the reply "I.OK"
	 * (any case) counts as success; a null or other reply, or an ExecutionException, gives
	 * onError(""). A null listener is allowed.
	 */
	public void clearFanUsers(final OnCompletionListener listener) {
		invokeMethod(gameSearchHub, CLEAR_FAN_USERS,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							if (listener != null)
								listener.onComplete("");
						} else {
							if (listener != null)
								listener.onError("");
						}
					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				});
	}

	/**
	 * Works in two stages: the hub reply is an operation id, and the user list arrives later
	 * through ChunksHelper under that id. An empty id, failed reassembly or a bad protobuf gives
	 * onError, and count and the language code are sent as arguments.
	 */
	public void getGameSuggestedUsers(int count,
									  final OnGameSuggestedUserListener listener) {
		invokeMethod(gameSearchHub, GET_GAME_SUGGESTED_USERS,
				new OnFinishedListener() {

					@Override
					public void onFinished(final String operationId) {
						if (operationId != null && operationId.length() != 0) {
							ChunksHelper.getInstance().addListener(operationId, new ChunksHelper.OnFullChunkReceived() {
								@Override
								public void onReceived(byte[] usersBytes) {
									if (usersBytes == null) {
										if (listener != null) {
											listener.onError();
										}
									} else {
										try {
											List_GameUserDto dto = List_GameUserDto
													.parseFrom(usersBytes);
											Log.d("SignalRTak",
													"GET_GAME_SUGGESTED_USERS getItemsCount() : "
															+ dto.getItemsCount());
											// The list is pre-sized to the item count and follows
											// the order of the DTO's item list.
											List<User> users = new ArrayList<>(
													dto.getItemsCount());

											for (GameUserDto cudto : dto
													.getItemsList()) {
												User user = User
														.createUserFromGameUserDto(cudto);
												users.add(user);
											}
											if (listener != null)
												listener.receiveUsers(users);
										} catch (InvalidProtocolBufferException e) {
											App.printException(e);
											if (listener != null)
												listener.onError();
										}
									}
								}
							});
						} else {
							Log.d("SignalRTak", "listener.onError");
							if (listener != null)
								listener.onError();
						}
					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						// The not-in-search case is recognised by the end of the exception
						// message; any other message goes to onError.
						if (ex.getMessage()
								.endsWith("User is not in the game search!")) {
							if (listener != null)
								listener.onNotInGameSearch();
						} else {
							if (listener != null)
								listener.onError();
						}
					}
				}, count, App.getLangCode());
	}

	/**
	 * Sends the liked user's id as the only argument. The server records the like, and fans appear
	 * here only through ON_USER_LIKE_YOU.
	 */
	public void likeSuggestedUser(String userId,
								  final OnCompletionListener listener) {
		invokeMethod(gameSearchHub, LIKE_SUGGESTED_USER,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							if (listener != null)
								listener.onComplete("");
						} else {
							if (listener != null)
								listener.onError("");
						}
					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				}, userId);
	}

	public void skipSuggestedUsers(List<String> userIds,
								   final OnCompletionListener listener) {
		// Each id is wrapped in an IdDto inside one List_IdDto, which is sent as a single encoded
		// string. An empty userIds list still makes the call.
		List_IdDto.Builder builder = List_IdDto.newBuilder();
		for (String userId : userIds) {
			IdDto idDto = IdDto.newBuilder().setStringId(userId).build();
			builder.addItems(idDto);
		}
		List_IdDto listIds = builder.build();

		byte[] userBytes = listIds.toByteArray();
		String encodedUserBytes = getStringFromByte(userBytes);

		invokeMethod(gameSearchHub, SKIP_SUGGESTED_USERS,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							if (listener != null)
								listener.onComplete("");
						} else {
							if (listener != null)
								listener.onError("");
						}

					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				}, encodedUserBytes);
	}

	/**
	 * Returns invokeMethod's int result directly. isGameStarted is set only when the server
	 * replies "I.OK", and that flag lets the next leaveGameSearch skip scheduling a stop.
	 */
	public int startGame(List<String> userIds,
						 final OnCompletionListener listener) {

		List_IdDto.Builder builder = List_IdDto.newBuilder();
		for (String userId : userIds) {
			IdDto idDto = IdDto.newBuilder().setStringId(userId).build();
			builder.addItems(idDto);
		}
		List_IdDto listIds = builder.build();

		byte[] userBytes = listIds.toByteArray();
		String encodedUserBytes = getStringFromByte(userBytes);

		return invokeMethod(gameSearchHub, START_GAME,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							isGameStarted = true;
							if (listener != null) {
								listener.onComplete("");
							}
						} else {
							if (listener != null) {
								listener.onError("");
							}
						}

					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null) {
							listener.onError("");
						}
					}
				}, encodedUserBytes, App.getLangCode());
	}

	/**
	 * Pairs with leaveGameSearch; each call must be matched by one leave for the counter to reach
	 * zero and trigger the delayed stop.
	 */
	public void onCreate() {
		counterGameCreatingActivity++;
	}

	public boolean isInGameSearch() {
		return isInGameSearch;
	}

	/**
	 * noLocation is called only for the reply "E.LNV".
	 */
	public interface OnStartGameSearch {
		void onSuccess();

		void onError();

		void noLocation();
	}

	/**
	 * If a search is already marked active, no server call is made: any pending delayed stop is
	 * cancelled and onSuccess fires at once. Otherwise the flag is set before the call, and "I.OK"
	 * gives onSuccess, "E.LNV" gives noLocation, and anything else or an exception gives onError.
	 */
	public void startGameSearch(final OnStartGameSearch listener) {
		if (isInGameSearch) {

			Log.d("RRR", "gameSearchRunnable == null :" + (gameSearchRunnable == null));

			// Cancels the stop posted by leaveGameSearch, so returning to the search within the
			// delay keeps the server-side search running.
			App.getConnHandler().removeCallbacks(gameSearchRunnable);
			Log.d("RRR", "QQQQQQQQQQQQQQ App.getConnHandler().removeCallbacks(gameSearchRunnable);");
			if (listener != null) {
				listener.onSuccess();
			}
		} else {
			isInGameSearch = true;
			Log.d("RRR", "isInGameSearch = true;");
			invokeMethod(gameSearchHub, START_GAME_SEARCH,
					new OnFinishedListener() {

						@Override
						public void onFinished(String result) {
							if (result != null && result.equalsIgnoreCase("I.OK")) {
								if (listener != null) {
									listener.onSuccess();
								}
							} else if (result != null && result.equalsIgnoreCase("E.LNV")) {
								if (listener != null) {
									isInGameSearch = false;
									listener.noLocation();
								}
							} else {
								if (listener != null) {
									isInGameSearch = false;
									listener.onError();
								}
							}

						}

						@Override
						public void onExceptionRasied(ExecutionException ex) {
							if (listener != null) {
								isInGameSearch = false;
								listener.onError();
							}
						}
					});

		}
	}

	/**
	 * onRestart receives the whole CurrentGameDto along with its status and the elapsed time.
	 */
	public interface OnGameRestart {
		void onRestart(CurrentGameDto currentGame, int timeLeft,
					   GameStatus status);

		void onError();

		void onNoGame();
	}

	/**
	 * Restores a game: the reply is an operation id, the CurrentGameDto arrives through
	 * ChunksHelper, and its status picks the callback. GameOver and None give onNoGame; Active,
	 * FavoriteSelection and GameEnded give onRestart; any other status gives no callback. Several
	 * paths call the listener without a null check, so callers must pass one.
	 */
	public void getGame(final OnGameRestart listener) {
		invokeMethod(gameSearchHub, GET_GAME, new OnFinishedListener() {

			@Override
			public void onFinished(final String result) {
				Log.d("Restart", "getGame onFinished");
				if (result != null && result.length() != 0) {
					ChunksHelper.getInstance().addListener(result, new ChunksHelper.OnFullChunkReceived() {
						@Override
						public void onReceived(byte[] currentGameBytes) {
							if (currentGameBytes == null) {
								listener.onError();
							} else {
								try {
									CurrentGameDto cudto = CurrentGameDto
											.parseFrom(currentGameBytes);
									// The value passed to onRestart as timeLeft comes from
									// getStatusElapsedTime, unchanged.
									int timeLeft = cudto.getStatusElapsedTime();
									GameStatus status = cudto.getStatus();

									Log.d("Restart", "getGame status : "
											+ status.toString() + "  time : "
											+ timeLeft);
									switch (status) {
										case GameOver:
											listener.onNoGame();
											break;
										case None:
											listener.onNoGame();
											break;

										case Active:
											listener.onRestart(cudto, timeLeft, status);
											break;
										case FavoriteSelection:
											listener.onRestart(cudto, timeLeft, status);
											break;

										case GameEnded:
											listener.onRestart(cudto, timeLeft, status);
											break;
										default:
											break;
									}

								} catch (InvalidProtocolBufferException e) {
									App.printException(e);
									if (listener != null)
										listener.onError();
								}
							}
						}
					});
				} else {
					Log.d("SignalRTak", "listener.onError");
					listener.onError();
				}
			}

			@Override
			public void onExceptionRasied(ExecutionException ex) {
				App.printException(ex);
				if (listener != null) {
					listener.onError();
				}
			}

		}, App.getLangCode());
	}

	/**
	 * Creates the cache manager lazily. The delayed search stop and startGame destroy it and set
	 * it to null, so the next call here builds a new one.
	 */
	public MyFutureIdolCacheManager getUserManager() {
		if (userManager == null) {
			userManager = new MyFutureIdolCacheManager();
		}
		return userManager;
	}

	/**
	 * Always decrements the counter. If a game has just started, the call only clears
	 * isGameStarted; otherwise, when the counter reaches zero, it posts a delayed stop. For
	 * example, onCreate twice followed by one leave leaves the counter at 1 and schedules nothing.
	 */
	public void leaveGameSearch() {
		counterGameCreatingActivity--;
		if (isGameStarted) {
			isGameStarted = false;
		} else {
			Log.d("RRR", "QQQQQQQQQQQQQQ leaveGameSearch");
			if (counterGameCreatingActivity == 0) {
				gameSearchRunnable = new Runnable() {
					@Override
					public void run() {
						// tell the server the search has been stopped
						Log.d("RRR", "QQQQQQQQQQQQQQ gameSearchRunnable");
						stopGameSearch(null);
						// Cleared right after StopGameSearch is sent, without waiting for its
						// reply.
						isInGameSearch = false;
						if (userManager != null) {
							userManager.destroy();
						}
						userManager = null;
					}
				};
				// LEAVE_GAME_SEARCH_SEC is multiplied by 1000 because postDelayed takes
				// milliseconds. The runnable is kept in gameSearchRunnable so startGameSearch can
				// cancel it.
				App.getConnHandler().postDelayed(gameSearchRunnable, AppConstants.LEAVE_GAME_SEARCH_SEC * 1000);
			}
		}
	}

	/**
	 * Clears only the flag: there is no server call, the counter is unchanged and no pending stop
	 * is cancelled.
	 */
	public void leaveGameSearchImmidaiatly() {
		isInGameSearch = false;
		Log.d("RRR", "leaveGameSearchImmidaiatly isInGameSearch = false;;");
	}

	/**
	 * Sends StopGameSearch and then clears fanUsers at once, without waiting for the reply. A
	 * given listener gets the reply's outcome later.
	 */
	public void stopGameSearch(final OnCompletionListener listener) {
		invokeMethod(gameSearchHub, STOP_GAME_SEARCH, new OnFinishedListener() {

			@Override
			public void onFinished(String result) {
				if (result != null && result.equalsIgnoreCase("I.OK")) {
					if (listener != null)
						listener.onComplete("");
				} else {
					if (listener != null)
						listener.onError("");
				}

			}

			@Override
			public void onExceptionRasied(ExecutionException ex) {
				if (listener != null)
					listener.onError("");
			}
		});

		destroyGameSearch();
	}

	/**
	 * Any non-empty reply is parsed as a UserLikeChangedDto, rebroadcast exactly like an
	 * ON_USER_LIKE_CHANGED event, then reported as complete. An unparsable reply gives onError.
	 * Inside the handler, userId is the encrypted id from the reply, not the parameter.
	 */
	public void subscribeReviewUser(String userId, final OnCompletionListener listener) {
		invokeMethod(gameSearchHub, SUBSCRIBE_REVIEW_USER,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {

						if (result != null && !result.equalsIgnoreCase("")) {
							try {
								UserLikeChangedDto dto = UserLikeChangedDto
										.parseFrom(getByteFromString(result));

								String userId = dto.getEncryptedUserId();
								int currentLikes = dto.getCurrentLikes();
								int maxLikes = dto.getMaxLikes();

								Intent intent = new Intent();
								intent.putExtra(AppConstants.COUNT_LIKES,
										currentLikes);
								intent.putExtra(AppConstants.MAX_COUNT, maxLikes);
								intent.putExtra(AppConstants.USER_ID, userId);
								intent.setAction(AppConstants.BROADCAST_ACTION_GAME_SEARCH_OTHER_USER_RECEIVE_LIKE);
								appContext.sendOrderedBroadcast(intent,
										AppConstants.BROADCAST_PERMISSION);

								if (listener != null)
									listener.onComplete("");
							} catch (InvalidProtocolBufferException e) {
								if (listener != null)
									listener.onError("");
							}
						} else {
							if (listener != null)
								listener.onError("");
						}

					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				}, userId);
	}

	/**
	 * Sends the user id as the only argument and reports success only for "I.OK"; no local state
	 * changes.
	 */
	public void unsubscribeReviewUser(String userId,
									  final OnCompletionListener listener) {
		invokeMethod(gameSearchHub, UNSUBSCRIBE_REVIEW_USER,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							if (listener != null)
								listener.onComplete("");
						} else {
							if (listener != null)
								listener.onError("");
						}

					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				}, userId);
	}

	/**
	 * isLike is inverted into isDislike, so passing true sends isDislike false. The DTO is encoded
	 * to a string and sent as the only argument.
	 */
	public void likeGameQuestionAnsweir(String gameId, String userId, boolean isLike,
										int questionOrder, final OnCompletionListener listener) {
		LikeGameQuestionAnswerDto.Builder builder = LikeGameQuestionAnswerDto.newBuilder();
		builder.setGameId(gameId);
		builder.setAnswerUserId(userId);
		builder.setIsDislike(!isLike);
		builder.setQuestionOrder(questionOrder);
		LikeGameQuestionAnswerDto dto = builder.build();

		byte[] userBytes = dto.toByteArray();
		String likeBytes = getStringFromByte(userBytes);

		invokeMethod(gameSearchHub, LIKE_GAME_QUESTION_ANSWEIR,
				new OnFinishedListener() {
					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							if (listener != null)
								listener.onComplete("");
						} else {
							if (listener != null)
								listener.onError("");
						}
					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				}, likeBytes);
	}

	/**
	 * Sends only the game id; no local game or search state changes here.
	 */
	public void leaveGame(String gameId, final OnCompletionListener listener) {
		invokeMethod(gameSearchHub, LEAVE_GAME, new OnFinishedListener() {
			@Override
			public void onFinished(String result) {
				if (result != null && result.equalsIgnoreCase("I.OK")) {
					if (listener != null)
						listener.onComplete("");
				} else {
					if (listener != null)
						listener.onError("");
				}
			}

			@Override
			public void onExceptionRasied(ExecutionException ex) {
				if (listener != null)
					listener.onError("");
			}
		}, gameId);
	}

	/**
	 * The game id and favourite id travel together in one GameUserFavoriteDto. The favourite
	 * stored in chatGameController is not changed here.
	 */
	public void selectFavorite(String gameId, String userId,
							   final OnCompletionListener listener) {
		GameUserFavoriteDto.Builder builder = GameUserFavoriteDto
				.newBuilder();
		builder.setGameId(gameId);
		builder.setFavoriteId(userId);
		GameUserFavoriteDto dto = builder.build();

		byte[] userBytes = dto.toByteArray();
		String favoriteBytes = getStringFromByte(userBytes);

		invokeMethod(gameSearchHub, SELECT_FAVORITE,
				new OnFinishedListener() {

					@Override
					public void onFinished(String result) {
						if (result != null && result.equalsIgnoreCase("I.OK")) {
							if (listener != null)
								listener.onComplete("");
						} else {
							if (listener != null)
								listener.onError("");
						}

					}

					@Override
					public void onExceptionRasied(ExecutionException ex) {
						if (listener != null)
							listener.onError("");
					}
				}, favoriteBytes);
	}

	/**
	 * Delegates to clearUserList, which also sends ClearFanUsers to the server.
	 */
	public void resetGameSearch() {
		clearUserList();

	}

	/**
	 * Returns the live synchronized list rather than a copy, so callers that iterate it must
	 * synchronize on it.
	 */
	public List<User> getFanUsers() {
		return fanUsers;
	}

	/**
	 * The duplicate check and the add share one lock, so two concurrent likes from the same
	 * userId, compared ignoring case, cannot both be added.
	 */
	private void addFanUser(User user) {
		synchronized (fanUsers) {
			for (User u : fanUsers) {
				if (u.userId.equalsIgnoreCase(user.userId)) {
					return;
				}
			}
			fanUsers.add(user);
		}
	}

	/**
	 * Looks the user up in local storage and removes that object from the list. Whether it matches
	 * an entry depends on User equality, and an id with no stored row removes nothing.
	 */
	private void removeFanUser(String userId) {
		User u = User.selectById(userId);
		if (u != null) {
			fanUsers.remove(u);
		}
	}

	/**
	 * The local list is cleared first, then the server is asked to clear with no listener, so the
	 * outcome of that request is not reported.
	 */
	public void clearUserList() {
		if (fanUsers != null)
			fanUsers.clear();
		clearFanUsers(null);
	}

	/**
	 * Copies the fan ids while holding the list lock, then ends the local search state and the
	 * cache manager before the StartGame call. They therefore stay cleared even if the server
	 * rejects the start.
	 */
	public int startGame(final OnCompletionListener listener) {
		List<String> userIds = new ArrayList<>();

		synchronized (fanUsers) {
			for (User u : fanUsers) {
				userIds.add(u.userId);
			}
		}

		isInGameSearch = false;
		if (userManager != null) {
			userManager.destroy();
		}
		userManager = null;
		return startGame(userIds, listener);
	}

	/**
	 * Clears only the local list; the server's list is left as it is.
	 */
	public void destroyGameSearch() {
		fanUsers.clear();
	}

	/**
	 * Each outcome of getGameSuggestedUsers calls at most one of these methods.
	 */
	public interface OnGameSuggestedUserListener {
		void receiveUsers(List<User> users);

		void onError();

		void onNotInGameSearch();
	}

	/**
	 * These hub and event names must match the server's names exactly, because SignalR routes
	 * messages by these strings.
	 */
	private static final String GAME_SEARCH_HUB = "GameSearch";
	private static final String ON_USER_LEAVE_GAME_SEARCH = "OnUserLeaveGameSearch";
	private static final String ON_USER_LIKE_YOU = "OnUserLikeYou";
	private static final String ON_USER_LIKE_CHANGED = "OnUserLikeChanged";
	private static final String ON_CAN_NOT_START_GAME = "OnCannotStartGame";
	private static final String ON_GAME_STARTED = "OnGameStarted";
	private static final String ON_QUESTION_ASKED = "OnQuestionAsked";
	private static final String ON_USER_LEFT_GAME = "OnUserLeftGame";
	private static final String ON_SELECT_FAVORITE = "OnSelectFavorite";

	private static final String ON_NOTIFY_SELECTION_FAVORITE = "OnNotifySelectionFavorite";
	private static final String ON_GAME_OVER = "OnGameOver";

	private static final String ON_GAME_FINISHED = "OnGameFinished";

	private static final String ON_KARMA_CHANGED = "OnKarmaChanged";

	/**
	 * Server methods called through invokeMethod. In each call, the arguments follow the listener
	 * in the order the server expects.
	 */
	private static final String START_GAME_SEARCH = "StartGameSearch";
	private static final String CLEAR_FAN_USERS = "ClearFanUsers";
	private static final String GET_GAME = "GetGame";
	private static final String SUBSCRIBE_REVIEW_USER = "SubscribeReviewUser";
	private static final String UNSUBSCRIBE_REVIEW_USER = "UnsubscribeReviewUser";
	private static final String SELECT_FAVORITE = "SelectFavorite";
	private static final String LEAVE_GAME = "LeaveGame";
	private static final String GET_GAME_SUGGESTED_USERS = "GetGameSuggestedUsers";
	private static final String LIKE_SUGGESTED_USER = "LikeSuggestedUser";
	private static final String SKIP_SUGGESTED_USERS = "SkipSuggestedUsers";
	private static final String LIKE_GAME_QUESTION_ANSWEIR = "LikeGameQuestionAnswer";
	private static final String START_GAME = "StartGame";
	private static final String STOP_GAME_SEARCH = "StopGameSearch";

}
