CREATE TABLE IF NOT EXISTS t_users (
    sap bigint PRIMARY KEY,
    reserve_id text,
    name text,
    start_date timestamp,
    end_date timestamp,
    room_name text,
    loc_number integer,
    loc_name text,
    "createdAt" timestamp,
    "updatedAt" timestamp
);
