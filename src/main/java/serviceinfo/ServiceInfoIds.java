package serviceinfo;

import com.miberen.mapapp.R;

/**
 * Non-final statics, so readers see any reassignment rather than a value inlined at compile time.
 */
public abstract class ServiceInfoIds {
    public static int tv_service_abstract = R.id.tv_service_abstract;
    public static int tv_service_constraints = R.id.tv_service_constraints;
    public static int tv_service_contact = R.id.tv_service_contact;
    public static int tv_service_fees = R.id.tv_service_fees;
    public static int tv_service_name = R.id.tv_service_name;
    public static int tv_service_title = R.id.tv_service_title;
}
