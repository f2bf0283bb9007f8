/*
 * Response that adds one field to BaseResponse: the JSON "input" object, read as InitEacInputData.
 */
package sk.telvotec.core.data.network.response;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.core.data.network.base.BaseResponse;
import sk.telvotec.core.data.network.response.data.InitEacInputData;

public final class InitEacResponse extends BaseResponse {

    /**
     * Preset to an empty instance so that a reply without an "input" key still yields data from
     * getInput.
     */
    @SerializedName("input")
    @NotNull
    public final InitEacInputData input = new InitEacInputData();

    @NotNull
    public final InitEacInputData getInput() {
        return this.input;
    }
}
