/*
 * Request body bounding an orders query by a start and an end date.
 */
package ru.elsatra.PMCore.Network.Rest.Models.Requests;

import java.util.Date;

public class GetDayOrdersRequest {
    public Date date_from;
    public Date date_to;
}
