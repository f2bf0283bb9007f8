/*
 * Cancel reply type that adds no fields or methods of its own to BaseResponse.
 */
package sk.telvotec.core.data.network.response;

import sk.telvotec.core.data.network.base.BaseResponse;

public final class CancelEacResponse extends BaseResponse {
}
