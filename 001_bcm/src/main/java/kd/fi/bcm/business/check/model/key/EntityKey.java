package kd.fi.bcm.business.check.model.key;

import java.io.Serializable;
import java.util.Objects;

/**
 * A pair of companies that trade with each other. The pair is unordered: A-B equals B-A, so the
 * rows of both sides meet under one key; getMycompany is the side given first.
 */
public class EntityKey implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String mycompany;
    private final String company;

    private EntityKey(String mycompany, String company) {
        this.mycompany = mycompany;
        this.company = company;
    }

    public static EntityKey genKey(String mycompany, String company) {
        return new EntityKey(mycompany, company);
    }

    public String getMycompany() {
        return mycompany;
    }

    public String getCompany() {
        return company;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof EntityKey)) {
            return false;
        }
        EntityKey other = (EntityKey) o;
        return (Objects.equals(mycompany, other.mycompany) && Objects.equals(company, other.company))
                || (Objects.equals(mycompany, other.company) && Objects.equals(company, other.mycompany));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mycompany) + Objects.hashCode(company);
    }

    @Override
    public String toString() {
        return mycompany + "&" + company;
    }
}
