/*
 * Builds the one-line JSON connect message: the credentials object is first serialized to a JSON
 * string and stored in params, so it travels as an escaped string value inside the outer object,
 * not as a nested object.
 */
package ir.quavilin.rtmq.connector.model.request.connect;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import ir.quavilin.rtmq.connector.Rtmq;

public class ConnectRequest {

    private static final transient String CLIENT_CONNECT = "client_connect";

    @SerializedName ( "request" )
    @Expose ( deserialize = true , serialize = true )
    String                                request      = CLIENT_CONNECT;

    @SerializedName ( "params" )
    @Expose ( deserialize = true , serialize = true )
    String                                params;

    @Expose ( deserialize = false , serialize = false )
    ConnectParams connectParams=new ConnectParams();


    public ConnectRequest (String apiToken,String udk)
    {
      connectParams.setApiToken(apiToken);
      connectParams.setUniqueDeviceKey(udk);

    }

    /**
     * params is refreshed from connectParams on every call, so it must be assigned before the
     * outer serialization reads it.
     */
    public String toJsonLine ( )
    {
        params = Rtmq.getGson ( ).toJson ( connectParams );
        // The appended newline keeps each request on exactly one line.
        return Rtmq.getGson ( ).toJson ( this ) + "\n";
    }
}
