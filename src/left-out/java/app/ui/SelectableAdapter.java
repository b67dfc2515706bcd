// Moved from src/main/java/app/ui/SelectableAdapter.java, onBindViewHolder avatar branch: Glide's
// RequestOptions.circleCropTransform() inlined through minified Glide internals (m5.h_2, e5.*);
// the branch now calls the public Glide API.
                // The options object is built once, marked locked and kept in a static field for
                // every avatar to reuse. An already locked object reaching this path throws.
                if (m5.h_2.A == null) {
                    m5.h_2 requestOptions = (m5.h_2) new m5.h_2().x(e5.o_2.c, new e5.k_2());
                    if (requestOptions.u && !requestOptions.w) {
                        throw new IllegalStateException("You cannot auto lock an already locked options object, try clone() first");
                    }
                    requestOptions.w = true;
                    requestOptions.u = true;
                    m5.h_2.A = requestOptions;
                }
                ((RequestBuilder) glideRequest.apply(m5.h_2.A)
                        .n(R.drawable.ic_profile_placeholder))
