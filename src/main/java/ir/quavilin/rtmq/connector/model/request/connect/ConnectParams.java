/*
 * Holds the API token and device key a client supplies when connecting, both marked for Gson
 * serialization only and written under the JSON keys api_token and di.
 */
package ir.quavilin.rtmq.connector.model.request.connect;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConnectParams {

   @SerializedName("api_token")
   @Expose(deserialize = false,serialize = true)
   public String apiToken;
   
   @SerializedName("di")
   @Expose(deserialize = false,serialize = true)
   public String uniqueDeviceKey;
   
   public void setApiToken(String apiToken)
    {
       this.apiToken=apiToken;
    }

    public void setUniqueDeviceKey(String uniqueDeviceKey)
    {
        this.uniqueDeviceKey=uniqueDeviceKey;
    }

    
    
}
