/*
 * Declares the Retrofit service contract the app uses to reach its backend: each method maps to
 * one HTTP endpoint, and Retrofit generates the implementation. Every method returns a Call, which
 * sends nothing until the caller executes or enqueues it. Request data travels in one of three
 * ways: as a body serialized by the configured converter, as URL query parameters, or as multipart
 * parts for uploads. Responses are read into the Model classes, some as plain lists and some as
 * wrapper objects with success and message fields. Relative paths resolve against the base URL,
 * while paths beginning with a slash replace the base URL's path.
 */
package com.lorsadex.fezzeh.Interfaces;

import com.google.gson.JsonObject;
import com.lorsadex.fezzeh.Model.AnsweringDate;
import com.lorsadex.fezzeh.Model.AnsweringDraftResponse;
import com.lorsadex.fezzeh.Model.AnsweringFileResponse;
import com.lorsadex.fezzeh.Model.AnsweringFollowupReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringHistoryReservationCancelResponse;
import com.lorsadex.fezzeh.Model.AnsweringInfoResponse;
import com.lorsadex.fezzeh.Model.AnsweringMessageRequest;
import com.lorsadex.fezzeh.Model.AnsweringMessageResponse;
import com.lorsadex.fezzeh.Model.AnsweringRegister;
import com.lorsadex.fezzeh.Model.AnsweringReservationRequest;
import com.lorsadex.fezzeh.Model.AnsweringReservationResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubject;
import com.lorsadex.fezzeh.Model.AnsweringSubjectRequest;
import com.lorsadex.fezzeh.Model.AnsweringSubjectResponse;
import com.lorsadex.fezzeh.Model.AnsweringSubmitRequest;
import com.lorsadex.fezzeh.Model.AnsweringSubmitResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserFeedbackResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserQuestionResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserQuestionsResponse;
import com.lorsadex.fezzeh.Model.AnsweringUserTopicHistoryResponse;
import com.lorsadex.fezzeh.Model.BugsReport;
import com.lorsadex.fezzeh.Model.CheckVersion;
import com.lorsadex.fezzeh.Model.ContactUs;
import com.lorsadex.fezzeh.Model.CourseRegistration;
import com.lorsadex.fezzeh.Model.EhrazLogin;
import com.lorsadex.fezzeh.Model.ExamZone;
import com.lorsadex.fezzeh.Model.LiveClassFileData;
import com.lorsadex.fezzeh.Model.LiveClassJoinRequest;
import com.lorsadex.fezzeh.Model.LiveClassJoinResponse;
import com.lorsadex.fezzeh.Model.LiveClassPrepareResponse;
import com.lorsadex.fezzeh.Model.LiveClassRecordingData;
import com.lorsadex.fezzeh.Model.LiveClassResolveRequest;
import com.lorsadex.fezzeh.Model.LiveClassResolveResponse;
import com.lorsadex.fezzeh.Model.LiveClassSessionEndRequest;
import com.lorsadex.fezzeh.Model.LiveClassSessionResponse;
import com.lorsadex.fezzeh.Model.LiveClassSessionStartRequest;
import com.lorsadex.fezzeh.Model.LiveQA;
import com.lorsadex.fezzeh.Model.MessagesUser;
import com.lorsadex.fezzeh.Model.UploadImageResponse;

import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Streaming;

public interface APIInterface {

    //Ehraz Login
    @POST("ehrazlogin")
    Call<List<EhrazLogin>> AddEhrazLogin(@Body EhrazLogin mEhrazLogin);
    //Ehraz Login

    //CheckVersion
    @POST("CheckVersion")
    Call<List<CheckVersion>> GetCheckVersion(@Body CheckVersion mCheckVersion);
    //CheckVersion

    //ExamZone
    @POST("getexamzoneShafahi")
    Call<List<ExamZone>> GetExamZoneShafahi(@Body ExamZone mExamZone);
    //ExamZone

    //ExamZoneKatbi
    @POST("getexamzonekatbi")
    Call<List<ExamZone>> GetExamZoneKatbi(@Body ExamZone mExamZone);
    //ExamZoneKatbi

    //CourseRegistration
    @POST("getcourseregistration")
    Call<List<CourseRegistration>> GetCourseRegistration(@Body CourseRegistration mCourseRegistration);
    //CourseRegistration

    //CourseAddDrop
    @POST("getcourseadddrop")
    Call<List<CourseRegistration>> GetCourseAddDrop(@Body CourseRegistration mCourseRegistration);
    //CourseAddDrop

    //MessagesUser
    @POST("getmessagesuser")
    Call<List<MessagesUser>> GetMessagesUser(@Body MessagesUser mMessagesUser);
    //MessagesUser

    //ContactUs
    @Multipart
    @POST("contactus")
    Call<List<ContactUs>> ContactUs(@Part("Description") RequestBody description,
                                    @Part("Manufacturer") RequestBody Manufacturer,
                                    @Part("Version") RequestBody Version,
                                    @Part MultipartBody.Part file);
    //ContactUs

    //BugReport
    @POST("ReportBug")
    Call<List<BugsReport>> BugReport(@Body BugsReport mBugsReport);
    //BugReport

    //Answering
    @POST("answeringinfo")
    Call<AnsweringInfoResponse> GetAnsweringInfo(@Query("departmentId") int departmentId,
                                                 @Query("answeringType") int answeringType);

    /**
     * Unlike the older endpoints above, this returns a single response object rather than a list.
     */
    @POST("reserveanswering")
    Call<AnsweringReservationResponse> ReserveAnswering(@Body AnsweringReservationRequest request);

    /**
     * All three ids travel as query parameters. The response echoes previousAnsweringRegisterId
     * back, so the caller can match it to the earlier registration this follow-up refers to.
     */
    @POST("reserveansweringfollowup")
    Call<AnsweringFollowupReservationResponse> ReserveAnsweringFollowup(
            @Query("departmentId") int departmentId,
            @Query("answeringType") int answeringType,
            @Query("previousAnsweringRegisterId") int previousAnsweringRegisterId);

    /**
     * The same AnsweringDate class is both the request body (built with only a user id) and the
     * element type of the returned list.
     */
    @POST("getansweringdate")
    Call<List<AnsweringDate>> GetAnsweringDate(@Body AnsweringDate answeringDate);

    /**
     * Sends the chosen subject as a JSON body and gets back one wrapper object.
     */
    @POST("saveansweringsubject")
    Call<AnsweringSubjectResponse> SaveAnsweringSubject(
            @Body AnsweringSubjectRequest request);

    /**
     * Follows the list-in, list-out pattern of the older endpoints, with LiveQA as both request
     * and response type.
     */
    @POST("getliveqa")
    Call<List<LiveQA>> GetLiveQA(@Body LiveQA mLiveQA);

    /**
     * The two ids must be wrapped as RequestBody text parts by the caller. The file part takes no
     * name in the annotation, because MultipartBody.Part carries its own form field name.
     */
    @Multipart
    @POST("uploadansweringfile")
    Call<AnsweringFileResponse> UploadAnsweringFile(
            @Part("answeringRegisterId") RequestBody answeringRegisterId,
            @Part("answeringType") RequestBody answeringType,
            @Part MultipartBody.Part file);

    /**
     * Sends one chat message as a JSON body; the reply is a single response object.
     */
    @POST("answeringmessage")
    Call<AnsweringMessageResponse> AddAnsweringMessage(
            @Body AnsweringMessageRequest request);

    /**
     * Submits the registration as a JSON body.
     */
    @POST("submitanswering")
    Call<AnsweringSubmitResponse> SubmitAnswering(
            @Body AnsweringSubmitRequest request);

    /**
     * Returns a bare list with no success flag, so a failure shows up only through the HTTP status
     * or an empty body.
     */
    @POST("answeringsubjects")
    Call<List<AnsweringSubject>> GetAnsweringSubjects(
            @Query("answeringRegisterId") int answeringRegisterId,
            @Query("answeringType") int answeringType);

    /**
     * Singular form: this one adds answeringRegisterId to select one question, while the next
     * method lists all questions for the department and type.
     */
    @POST("answeringquestion")
    Call<AnsweringUserQuestionResponse> GetAnsweringUserQuestion(
            @Query("departmentId") int departmentId,
            @Query("answeringType") int answeringType,
            @Query("answeringRegisterId") int answeringRegisterId);

    @POST("answeringquestions")
    Call<AnsweringUserQuestionsResponse> GetAnsweringUserQuestions(
            @Query("departmentId") int departmentId,
            @Query("answeringType") int answeringType);

    /**
     * The returned AnsweringDraftResponse never yields a null message list, even when the server
     * omits it.
     */
    @POST("answeringdraft")
    Call<AnsweringDraftResponse> GetAnsweringDraft(
            @Query("answeringRegisterId") int answeringRegisterId,
            @Query("answeringType") int answeringType);

    /**
     * The feedback choice is sent as a plain int query value; its meaning is not defined by this
     * interface.
     */
    @POST("answeringfeedback")
    Call<AnsweringUserFeedbackResponse> SaveAnsweringUserFeedback(
            @Query("departmentId") int departmentId,
            @Query("answeringType") int answeringType,
            @Query("answeringRegisterId") int answeringRegisterId,
            @Query("responseChoice") int responseChoice);

    /**
     * Takes the same four query parameters as the topic history call below, so the ids read from
     * one can be passed straight to the other.
     */
    @POST("cancelansweringhistoryreservation")
    Call<AnsweringHistoryReservationCancelResponse> CancelAnsweringHistoryReservation(
            @Query("departmentId") int departmentId,
            @Query("answeringType") int answeringType,
            @Query("answeringRegisterId") int answeringRegisterId,
            @Query("topicId") int topicId);

    @POST("answeringtopichistory")
    Call<AnsweringUserTopicHistoryResponse> GetAnsweringUserTopicHistory(
            @Query("departmentId") int departmentId,
            @Query("answeringType") int answeringType,
            @Query("answeringRegisterId") int answeringRegisterId,
            @Query("topicId") int topicId);

    /**
     * The response body is a bare JSON boolean rather than an object.
     */
    @POST("addansweringregister")
    Call<Boolean> AddAnsweringRegister(@Body AnsweringRegister answeringRegister);

    /**
     * Like the other multipart uploads, the ids are text parts and the file part names itself.
     */
    @Multipart
    @POST("uploadimage")
    Call<UploadImageResponse> UploadImage(@Part("toUserId") RequestBody toUserId,
                                          @Part("answeringId") RequestBody answeringId,
                                          @Part("fromUserId") RequestBody fromUserId,
                                          @Part MultipartBody.Part file);
    //Answering


    @POST("prepareliveclass")
    Call<LiveClassPrepareResponse> PrepareLiveClass(@Body LiveClassResolveRequest request);

    /**
     * This call and PrepareLiveClass above take the same request type but return different
     * response types.
     */
    @POST("resolveliveclass")
    Call<LiveClassResolveResponse> ResolveLiveClass(@Body LiveClassResolveRequest request);

    /**
     * Sends the join request as a JSON body.
     */
    @POST("joinliveclass")
    Call<LiveClassJoinResponse> JoinLiveClass(@Body LiveClassJoinRequest request);

    /**
     * Start and end use different request types but share LiveClassSessionResponse.
     */
    @POST("startliveclasssession")
    Call<LiveClassSessionResponse> StartLiveClassSession(@Body LiveClassSessionStartRequest request);

    @POST("endliveclasssession")
    Call<LiveClassSessionResponse> EndLiveClassSession(@Body LiveClassSessionEndRequest request);

    /**
     * The map is serialized as a JSON object, so the key names are set by the caller, not by the
     * type.
     */
    @POST("getliveclassfiles")
    Call<LiveClassFileData> list(@Body Map<String, Integer> body);

    /**
     * Mixes a query parameter with a multipart body: the class id goes in the URL, and only the
     * file goes in the form.
     */
    @Multipart
    @POST("uploadliveclassfile")
    Call<LiveClassFileData> upload(@Query("liveClassId") int liveClassId,
                                   @Part MultipartBody.Part file);

    /**
     * Uses Long values, unlike the Integer map used for listing files.
     */
    @POST("deleteliveclassfile")
    Call<LiveClassFileData> delete(@Body Map<String, Long> body);

    /**
     * Start, stop and status share the same nested request and response types from
     * LiveClassRecordingData.
     */
    @POST("startliveclassrecording")
    Call<LiveClassRecordingData.Response> start(@Body LiveClassRecordingData.Request body);

    @POST("stopliveclassrecording")
    Call<LiveClassRecordingData.Response> stop(@Body LiveClassRecordingData.Request body);

    @POST("getliveclassrecording")
    Call<LiveClassRecordingData.Response> status(@Body LiveClassRecordingData.Request body);

    /**
     * The absolute path skips any path in the base URL. The reply is a raw JsonObject, which
     * callers read by field name.
     */
    @Multipart
    @POST("/admin/answeringonline/image")
    Call<JsonObject> UploadOnlineAnsweringImage(
            @Part("registerId") RequestBody registerId,
            @Part("sessionKey") RequestBody sessionKey,
            @Part("clientKey") RequestBody clientKey,
            @Part MultipartBody.Part file);

    @Streaming
    @GET("/admin/answeringonline/recording/{callKey}?download=1")
    Call<ResponseBody> DownloadOnlineAnsweringRecording(@Path("callKey") String callKey);
}
