/*
 * Gson parse target for the connect reply, carrying the success flag, broker address, client id,
 * description, lw message and inbox messages; every field is marked for deserialization only.
 */
package ir.quavilin.rtmq.connector.model.request.connect;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

public class ConnectResponse {

    /**
     * A reply without this key leaves it at the field default, false.
     */
    @Expose ( deserialize = true , serialize = false )
    @SerializedName ( "success_status" )
    public boolean         success;

    @Expose ( deserialize = true , serialize = false )
    @SerializedName ( "broker_address" )
    public String          buri;

    @Expose ( deserialize = true , serialize = false )
    @SerializedName ( "client_id" )
    public String          cid;

    @Expose ( deserialize = true , serialize = false )
    @SerializedName ( "operation_description" )
    public String          description;

    @Expose ( deserialize = true , serialize = false )
    @SerializedName ( "lw_message" )
    public String          lwMessage;

    /**
     * Stays null rather than an empty list when the reply has no inbox key, so callers must check
     * before iterating.
     */
    @Expose ( deserialize = true , serialize = false )
    @SerializedName ( "inbox" )
    public List<RtmqMessage> messages;
}
