// Stand-in for the Baidu location SDK's address (com.baidu.location.Address).
package com.baidu.location;

/**
 * Only city and city code, unlike the SDK's fuller address.
 */
public final class Address {
    public final String city;
    public final String cityCode;

    private Address(Builder builder) {
        city = builder.city;
        cityCode = builder.cityCode;
    }

    public static class Builder {
        private String city;
        private String cityCode;

        public Builder city(String city) {
            this.city = city;
            return this;
        }

        public Builder cityCode(String cityCode) {
            this.cityCode = cityCode;
            return this;
        }

        public Address build() {
            return new Address(this);
        }
    }
}
