/*
 * Extends BaseResponse with the JSON "input" object, deserialized as InitSessionInputData and
 * exposed by getInput.
 */
package sk.telvotec.core.data.network.response;

import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

import sk.telvotec.core.data.network.base.BaseResponse;
import sk.telvotec.core.data.network.response.data.InitSessionInputData;

public final class InitSessionResponse extends BaseResponse {

    /**
     * The initializer supplies an empty InitSessionInputData that survives when the JSON has no
     * "input" key.
     */
    @SerializedName("input") @NotNull public final InitSessionInputData input = new InitSessionInputData();

    @NotNull
    public final InitSessionInputData getInput() {
        return this.input;
    }
}
