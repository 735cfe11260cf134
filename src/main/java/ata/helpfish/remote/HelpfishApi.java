/*
 * Retrofit interface for the support backend's HTTP endpoints, each returned as an RxJava
 * Observable. The form-encoded calls send their arguments as fields, and sendDetails sends
 * UserDetails as the request body. getTickets asks only for tickets since a given time and wraps
 * the list together with the server's own timestamp.
 */
package ata.helpfish.remote;

import ata.helpfish.remote.model.RemoteMessage;
import ata.helpfish.remote.model.RemoteTicket;
import ata.helpfish.remote.model.TimestampedResult;
import ata.helpfish.remote.model.UserDetails;

import java.util.List;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface HelpfishApi {
    @PUT("users/{user_id}/")
    Observable<Void> sendDetails(@Path("user_id") long userId, @Body UserDetails details);

    @FormUrlEncoded
    @POST("tickets/")
    Observable<RemoteTicket> createTicket(@Field("first_message") String firstMessage);

    @FormUrlEncoded
    @POST("tickets/{ticket_id}/messages/")
    Observable<RemoteMessage> sendMessage(@Path("ticket_id") long ticketId, @Field("content") String content);

    @GET("tickets/")
    Observable<TimestampedResult<List<RemoteTicket>>> getTickets(@Query("since") long since);

    @FormUrlEncoded
    @PUT("tickets/{ticket_id}/")
    Observable<Void> updateLastReadTime(@Path("ticket_id") long ticketId, @Field("read_message_time") long readMessageTime);
}
