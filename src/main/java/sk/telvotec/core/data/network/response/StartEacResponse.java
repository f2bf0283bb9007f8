/*
 * Response that adds one field to BaseResponse: the JSON "input" object, read as
 * StartEacInputData.
 */
package sk.telvotec.core.data.network.response;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.core.data.network.base.BaseResponse;
import sk.telvotec.core.data.network.response.data.StartEacInputData;

public final class StartEacResponse extends BaseResponse {

    /**
     * Defaults to a new empty instance, kept as is if the JSON lacks "input".
     */
    @SerializedName("input") @NotNull public final StartEacInputData input = new StartEacInputData();

    @NotNull
    public final StartEacInputData getInput() {
        return this.input;
    }
}
